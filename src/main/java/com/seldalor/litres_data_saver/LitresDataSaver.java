package com.seldalor.litres_data_saver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LitresDataSaver {

    /**
     * param getter from nv
     *
     * @param sParam param name
     * @return param value, or null if nv could not be run
     */
    private static String getParam(String sParam) {
        String result = null;
        String lineSeparator = System.getProperty("line.separator");
        try {
            // exec(String) splits the command on whitespace, so a value containing spaces reaches
            // nv as separate arguments.
            Process nvProcess = Runtime.getRuntime().exec("/system/xbin/nv -r " + sParam);

            BufferedReader nvOutputReader = new BufferedReader(
                    new InputStreamReader(nvProcess.getInputStream()));

            StringBuffer incomeBuffer = new StringBuffer();
            String line = nvOutputReader.readLine();
            if (line != null) {
                // Lines are joined with the platform separator between them and none at the end;
                // no output yields an empty string, not null.
                for (incomeBuffer.append(line); (line = nvOutputReader.readLine()) != null; ) {
                    incomeBuffer.append(lineSeparator).append(line);
                }
            }

            // Output is read to the end before waiting, so nv cannot stall on a full pipe.
            nvProcess.waitFor();

            nvOutputReader.close();
            result = incomeBuffer.toString();
        } catch (IOException | InterruptedException ignored) {
        }

        return result;
    }

    /**
     * param setter from nv
     *
     * @param sParam param name
     * @param sValue param value
     * @return true if the nv write command ran to completion
     */
    private static boolean setParam(String sParam, String sValue) {
        boolean result = false;
        try {
            Process nvProcess = Runtime.getRuntime().exec("/system/xbin/nv -w " + sParam + " " + sValue);
            nvProcess.waitFor();
            // Success here means only that nv started and finished; its exit code is not checked.
            result = true;
        } catch (IOException | InterruptedException ignored) {
        }

        return result;
    }

    /**
     * Get Activation Date
     *
     * @return Activation Date
     */
    public static String getActivationDate() {
        return getParam("AD");
    }


    /**
     * Set Activation Date
     */
    public static boolean setActivationDate(String ad) {
        return setParam("AD", ad);
    }


    /**
     * Get Account ID
     *
     * @return Account ID
     */
    public static String getAccountID() {
        return getParam("AID");
    }

    /**
     * Set Account ID
     */
    public static boolean setAccountID(String aid) {
        return setParam("AID", aid);
    }

}
