/*
 * Shows device details on one screen. onCreate inflates the layout and keeps the six value
 * TextViews, and each window-focus change calls six getters that each fill one of them. The MAC
 * getters read the first line of a sysfs address file through a cat process. The kernel getter
 * matches the first line of /proc/version with a regex, and the rest read the build release, a
 * system property and the active network's link addresses. Read failures or missing output fall
 * back to the platform's unknown-name string, or to "?" for the ROM version.
 */
package net.selrovex.home;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays information about the device.
 */
public class DeviceInfo extends Activity
{
	/**
	 * Set to the activity itself in onCreate and used only to reach the connectivity service.
	 */
	Context mContext;

	/**
	 * Each value view is looked up in onCreate, which runs before the focus callback that writes
	 * to it.
	 */
	TextView valueWifiMAC;
	TextView valueEthernetMAC;
	TextView valueIpAddress;
	TextView valueAndroidVersion;
	TextView valueKernelVersion;
	TextView valueROMVersion;

	/**
	 * Joins every address of the link with ", ", so two addresses A and B give "A, B". A null
	 * link, or one with no addresses, gives null.
	 */
	private String formatIpAddresses(LinkProperties prop) {
        if (prop == null) return null;
        Iterator<InetAddress> iter = prop.getAddresses().iterator();
        // If there are no entries, return null
        if (!iter.hasNext()) return null;
        // Concatenate all available addresses, comma separated
        String addresses = "";
        while (iter.hasNext()) {
            addresses += iter.next().getHostAddress();
            if (iter.hasNext()) addresses += ", ";
        }
        return addresses;
	}

    private void getAndroidVersion() {
    	String version = Build.VERSION.RELEASE;

    	valueAndroidVersion.setText(version);
    }

    /**
     * Reads the wired interface's MAC. When cat writes nothing to stdout, readLine returns null
     * and the unknown-name label is shown.
     */
    private void getEthernetMac() {
    	String macStr;

        try {
            // This runs on every focus change, so the process is destroyed, which closes its
            // streams, once its first line is read.
            Process m_process = Runtime.getRuntime().exec("cat /sys/class/net/eth0/address");
            LineNumberReader m_reader = new LineNumberReader (new InputStreamReader(m_process.getInputStream()));
            macStr = m_reader.readLine();
            m_process.destroy();
            if (macStr == null) {
            	macStr = getString(android.R.string.unknownName);
            } else {
            	// Removes surrounding whitespace from the line before it is displayed.
            	macStr = macStr.trim();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            macStr = getString(android.R.string.unknownName);
        }
        valueEthernetMAC.setText(macStr);
    }

    /**
     * Matches the whole first line of /proc/version and returns only group 1, the token after the
     * first two words. A line that does not match, or a read error, gives the unknown-name label.
     */
    private String getFormattedKernelVersion() {
        String procVersionStr;

        try {
            String PROC_VERSION_REGEX =
                "\\w+\\s+" + /* ignore: Linux */
                "\\w+\\s+" + /* ignore: version */
                "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (user@host) */
                "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /* ignore: (gcc ..) */
                "([^\\s]+)\\s+" + /* group 3: #26 */
                "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(readLine("/proc/version"));
            if (!m.matches()) {
                procVersionStr = getString(android.R.string.unknownName);
            } else if (m.groupCount() < 4) {
                procVersionStr = getString(android.R.string.unknownName);
            } else {
                procVersionStr = m.group(1);
            }
        } catch (IOException e) {
            procVersionStr = getString(android.R.string.unknownName);
        }
        return procVersionStr;
    }

    private void getKernelVersion() {
    	valueKernelVersion.setText(getFormattedKernelVersion());
    }

    /**
     * Uses "?" when the display-id property is empty or null.
     */
    public void getSystemVersion() {
        String version = SystemProperties.get("ro.build.display.id");
        if (version == null || version.length() == 0) {
            version = "?";
        }
        valueROMVersion.setText(version);
    }

    /**
     * Follows the same steps as the wired MAC reader, for the wireless interface.
     */
    private void getWifiMac() {
    	String macStr;

        try {
            Process m_process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            LineNumberReader m_reader = new LineNumberReader (new InputStreamReader(m_process.getInputStream()));
            macStr = m_reader.readLine();
            m_process.destroy();
            if (macStr == null) {
            	macStr = getString(android.R.string.unknownName);
            } else {
            	macStr = macStr.trim();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            macStr = getString(android.R.string.unknownName);
        }
        valueWifiMAC.setText(macStr);
    }

    /**
     * Returns the file's first line, or null for an empty file. The finally block closes the
     * reader even when reading throws.
     */
    private String readLine(String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename), 256);
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    /**
     * Reads the default network's link properties, so the shown addresses follow whichever
     * connection is active at the time.
     */
    public void getDefaultIpAddresses() {
    	ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties prop = connManager.getActiveLinkProperties();
        String address = formatIpAddresses(prop);

    	valueIpAddress.setText(address);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_deviceinfo);

        mContext = this;

    	valueWifiMAC = (TextView)findViewById(R.id.settings_deviceinfo_wifi);
    	valueEthernetMAC = (TextView)findViewById(R.id.settings_deviceinfo_ethernet);
    	valueIpAddress = (TextView)findViewById(R.id.settings_deviceinfo_ipaddr);
    	valueAndroidVersion = (TextView)findViewById(R.id.settings_deviceinfo_androidver);
    	valueKernelVersion = (TextView)findViewById(R.id.settings_deviceinfo_kernelver);
    	valueROMVersion = (TextView)findViewById(R.id.settings_deviceinfo_romver);
    }

    /**
     * Runs on both gaining and losing focus, because hasFocus is never checked. Every value is
     * therefore re-read each time the window's focus changes, for example when the user returns to
     * it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        getWifiMac();
        getEthernetMac();
        getDefaultIpAddresses();
        getAndroidVersion();
        getKernelVersion();
        getSystemVersion();
    }
}
