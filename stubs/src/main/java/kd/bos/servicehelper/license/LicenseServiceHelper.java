// Stand-in for the platform: licence queries, answered as an install without any licence.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

public class LicenseServiceHelper {

    public static String getModeType() {
        return "unlicensed";
    }

    /** No licensed product: no productNo, prodInstCode or softwareCode. */
    public static Map<String, String> getProductInfo() {
        return new HashMap<String, String>();
    }
}
