/*
 * Shows three indicator toggles for network, Wi-Fi and USB storage state. The connectivity and
 * Wi-Fi services are fetched in onAttach, the toggles are found in onCreateView, and
 * onActivityCreated does the first refresh, so both handlers rely on those earlier callbacks
 * having run. The handlers are public and change only the check state of the toggles, so outside
 * callers can run them again when the state changes.
 */
package net.selrovex.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

public class ConnectivityFragment extends Fragment {

    private ConnectivityManager mConnManager;
    private CompoundButton mNetworkIndicator;
    private CompoundButton mUsbIndicator;
    private CompoundButton mWifiIndicator;
    private WifiManager mWiFiManager;

    private void switchIndicator(CompoundButton indicator, boolean state) {
        indicator.setChecked(state);
    }

    /**
     * Checks the network toggle when the active network is both available and connected, then
     * checks the Wi-Fi toggle when Wi-Fi is enabled and connected. Whenever Wi-Fi counts as
     * connected, the network toggle is cleared again, so at most one of the two stays checked. For
     * example, an active Wi-Fi link gives network off and Wi-Fi on.
     */
    public void handleNetworkChange() {
        NetworkInfo networkInfo = mConnManager.getActiveNetworkInfo();
        NetworkInfo wifiInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        switchIndicator(mNetworkIndicator, (networkInfo != null && networkInfo.isAvailable())
                && networkInfo.isConnected());
        switchIndicator(mWifiIndicator, mWiFiManager.isWifiEnabled() && wifiInfo.isConnected());

        if(mWiFiManager.isWifiEnabled() && wifiInfo.isConnected()) {
           switchIndicator(mNetworkIndicator, false);
        }
    }

    /**
     * Combines the caller's mounted hint with a real check for USB storage, so passing false
     * always clears the toggle. The combined value is returned so the caller can decide whether to
     * retry.
     */
    public boolean handleUsbChange(boolean mounted) {
        mounted = mounted && FileUtils.usbStorageExists();
        switchIndicator(mUsbIndicator, mounted);
        return mounted;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handleNetworkChange();
        // A true result means storage was found and nothing more is needed. Otherwise one retry
        // runs two seconds later on the main thread's looper.
        if (handleUsbChange(true)) {
        } else {
            // storage may not be mounted yet, check again shortly
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    handleUsbChange(true);
                }
            }, 2000);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mConnManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWiFiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connectivity, container, false);
        mUsbIndicator = (CompoundButton) view.findViewById(R.id.usb);
        mNetworkIndicator = (CompoundButton) view.findViewById(R.id.network);
        mWifiIndicator = (CompoundButton) view.findViewById(R.id.wifi);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
