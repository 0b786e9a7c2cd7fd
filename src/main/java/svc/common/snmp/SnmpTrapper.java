/*
 * Builds and sends one SNMPv2c trap per call, reading the manager address and base OID from
 * Environment. A new UDP transport is opened for each trap and closed afterwards, so nothing is
 * kept between calls.
 */
package svc.common.snmp;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import svc.common.environment.Environment;

public class SnmpTrapper {

	/**
	 * Envoie un trap SNMPv2c au manager de environment.properties ; les cinq
	 * valeurs sont sous l'OID de base, de .1 à .5.
	 */
	public void trap(String app, String trapName, int severity, String idca,
			String issuer) throws IOException {
		Environment env = Environment.getInstance();
		OID base = new OID(env.getSnmpOid());
		PDU pdu = new PDU();
		pdu.setType(PDU.TRAP);
		// TimeTicks count hundredths of a second while JVM uptime is in milliseconds, so 12345 ms
		// gives 1234 ticks.
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(
				ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, base));
		Variable[] values = { new OctetString(app), new OctetString(trapName),
				new Integer32(severity), new OctetString(idca),
				new OctetString(issuer) };
		for (int i = 0; i < values.length; i++) {
			// The base is copied before appending so it stays unchanged for the next index; app
			// lands at .1 and issuer at .5.
			pdu.add(new VariableBinding(new OID(base).append(i + 1), values[i]));
		}
		CommunityTarget<Address> target = new CommunityTarget<Address>(
				GenericAddress.parse(env.getSnmpManager()), new OctetString("public"));
		target.setVersion(SnmpConstants.version2c);
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try {
			snmp.send(pdu, target);
		} finally {
			snmp.close();
		}
	}

}
