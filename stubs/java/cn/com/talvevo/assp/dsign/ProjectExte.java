package cn.com.talvevo.assp.dsign;

/**
 * Stand-in for the supplier's project extension: the business type for large data.
 */
public class ProjectExte {

	public static final String BIG_DATA_TYPE = "bigData";

	public static String updateBigDateType() {
		return BIG_DATA_TYPE;
	}
}
