/*
 * Shows the account section of the app, switching between a login button and a logout button with
 * the user's name, depending on whether Utils reports a logged-in user. The state is refreshed in
 * onResume, so returning from LoginActivity updates it, and again after a logout succeeds. Button
 * taps open the login screen, the hospital suggestion screen when logged in, or settings, or they
 * call LogoutApi with the stored user id. A Flurry session is started on resume and ended on
 * pause.
 */
package id.gits.Hospital.Singapore;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.flurry.android.FlurryAgent;

import id.gits.Hospital.Singapore.apis.LogoutApi;
import id.gits.Hospital.Singapore.utils.Utils;

public class MoreFragment extends SherlockFragment implements View.OnClickListener {
    Button btnLogin;
    Button btnLogout;
    LayoutInflater inflater;

    /**
     * Assigned in the logout listener's onApiPreCall and cancelled in its result callbacks.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.activity_more, container, false);

        // All four buttons share this fragment's onClick, which dispatches on view id.
        btnLogin = (Button) v.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);

        btnLogout = (Button) v.findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(this);

        v.findViewById(R.id.btn_suggest_resto).setOnClickListener(this);
        v.findViewById(R.id.btn_settings).setOnClickListener(this);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateLoginBtn reads getView, so it relies on onCreateView having already returned the
        // view, which holds by the time onResume runs.
        updateLoginBtn();
        FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
    }

    private void updateLoginBtn() {
        if (Utils.isLoggedIn(getActivity())) {
            btnLogin.setVisibility(View.GONE);
            btnLogout.setVisibility(View.VISIBLE);
            // The suggestion button is hidden in both branches.
            getView().findViewById(R.id.btn_suggest_resto).setVisibility(View.GONE);

            // Shows the stored user name and full name from Utils.
            getView().findViewById(R.id.layout_username).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.tv_username)).setText(Utils.getLoggedUserName(getActivity()));
            ((TextView) getView().findViewById(R.id.tv_fullname)).setText(Utils.getLoggedFullName(getActivity()));
        } else {
            btnLogin.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.GONE);
            getView().findViewById(R.id.btn_suggest_resto).setVisibility(View.GONE);
            getView().findViewById(R.id.layout_username).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;

            case R.id.btn_suggest_resto:
                // Without a login, the suggestion tap sends the user to the login screen instead.
                if (Utils.isLoggedIn(getActivity())) {
                    SuggestHospitalActivity.startThisActivity(getActivity(), false, null);
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;

            case R.id.btn_settings:
                startActivity(new Intent(getActivity(), MenuPreferenceActivity.class));
                break;

            case R.id.btn_logout:
                LogoutApi api = new LogoutApi(getActivity(), new LogoutApi.ApiResultListener() {
                    @Override
                    public void onApiResultError(String errorMessage) {
                        progressDialog.cancel();
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onApiPreCall() {
                        progressDialog = ProgressDialog.show(getActivity(), null, "Logging out...");
                    }

                    @Override
                    public void onApiResultOk() {
                        progressDialog.cancel();
                        // The local session is cleared only after the server confirms logout; on
                        // error the user stays logged in and sees the message.
                        Utils.logout(getActivity());
                        updateLoginBtn();
                    }

                });
                // Sends the stored id of the logged-in user.
                api.callApi(Utils.getLoggedUserId(getActivity()));
                break;

        }
    }
}
