/*
 * Shows a window's proxy settings in three text views found by tag: the address as "ip:port", the
 * user name and the password. Tapping the fragment's view opens a dialog to edit them. The getters
 * split the stored address on ':', and the setters write the text views directly, so both work
 * only after onCreateView has looked the views up. The dialog writes back only when both ip and
 * port are non-empty.
 */
package com.js.jscom.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.js.jscom.R;
import com.js.jscom.utils.BasicDialogBuilder;

public class WindowProxyFragment extends Fragment {
    /**
     * These views are assigned by tag in onCreateView and stay null before it runs.
     */
    TextView proxyAddressTv;
    TextView proxyUserNameTv;
    TextView proxyPasswordTv;

    public WindowProxyFragment() {

    }


    public String getProxyIp() {
        // Returns the text before the first ':'. "host:8080" gives "host", text with no colon is
        // returned whole, and an empty address gives "", because splitting an empty string yields
        // one empty element.
        String[] split = proxyAddressTv.getText().toString().split(":");
        return split[0];
    }

    public String getProxyPort() {
        String[] split = proxyAddressTv.getText().toString().split(":");
        // A port is returned only when the split gives exactly two parts. "host:8080" gives
        // "8080", while "host", "host:" (the trailing empty part is dropped) and "a:b:8080" all
        // give null.
        if (split.length == 2) {
            return split[1];
        }
        return null;
    }

    public String getProxyUserName() {
        return proxyUserNameTv.getText().toString();
    }

    public String getProxyPassword() {
        return proxyPasswordTv.getText().toString();
    }

    public void setProxyAddress(String proxyAddress) {
        proxyAddressTv.setText(proxyAddress);
    }

    public void setProxyUserName(String proxyUserName) {
        proxyUserNameTv.setText(proxyUserName);
    }

    public void setProxyPassword(String proxyPassword) {
        proxyPasswordTv.setText(proxyPassword);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the root's layout_ attributes are not turned into layout params at
        // this step.
        View view = inflater.inflate(R.layout.window_proxy_fragment, null, false);
        proxyAddressTv = (TextView) view.findViewWithTag(getResources().getString(R.string.window_proxy_address));
        proxyUserNameTv = view.findViewWithTag(getResources().getString(R.string.window_proxy_username));
        proxyPasswordTv = view.findViewWithTag(getResources().getString(R.string.window_proxy_password));

        // A click anywhere on the fragment's root opens the editor, filled in with the current
        // values.
        view.setOnClickListener(v -> {
                    View proxyView = View.inflate(getActivity(), R.layout.window_proxy_fragment_dialog, null);
                    EditText ipEditText = (EditText) proxyView.findViewById(R.id.proxy_ip_edittext);
                    EditText portEditText = (EditText) proxyView.findViewById(R.id.proxy_port_edittext);
                    EditText userNameEditText = (EditText) proxyView.findViewById(R.id.proxy_username_edittext);
                    EditText passwordEditText = (EditText) proxyView.findViewById(R.id.proxy_password_edittext);

                    ipEditText.setText(getProxyIp());
                    // A null port, from an address without exactly one ':', is shown as an empty
                    // field.
                    portEditText.setText(getProxyPort());
                    userNameEditText.setText(getProxyUserName());
                    passwordEditText.setText(getProxyPassword());

                    new BasicDialogBuilder(getActivity()).setTitle(R.string.set_window_proxy)
                            .setView(proxyView)
                            .setNegativeButton(null)
                            .setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String ip = ipEditText.getText().toString();
                                    String port = portEditText.getText().toString();
                                    // If ip or port is empty, a toast appears and the stored
                                    // values are left unchanged.
                                    if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
                                        Toast.makeText(getActivity(), "请填写代理ip和端口号", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The address is stored back as "ip:port" so the getters can
                                    // split it again. An ip that itself contains ':' gives three
                                    // parts, so getProxyPort returns null on the next read.
                                    setProxyAddress(ip + ":" + port);
                                    setProxyUserName(userNameEditText.getText().toString());
                                    setProxyPassword(passwordEditText.getText().toString());
                                }
                            }).show();
                }
        );
        return view;
    }


}
