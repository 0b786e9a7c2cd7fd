package svc.crl2db;

/**
 * Values for JmsCRLFlow reqtype. The test sends "normal" for the ordinary case.
 */
public class CRLParams {

	// type de demande sans test sur thisupdate
	public static final String REQUEST_EXCEPTIONAL = "exceptional";

}
