package cn.com.talvevo.assp.css.client;

/**
 * Stand-in for the supplier's client library constants.
 */
public class Constants {

	/** The business type of the requests, set by DsignAs.DSignAs(). */
	public static String BUSINESS_TYPE = "";
}
