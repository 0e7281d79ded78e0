package com.baidu.sapi2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.result.SapiResult;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

import org.json.JSONObject;

/**
 * Stand-in for the passport sign-in service's login page: a dialog asks for the user name and
 * password (naming the agreements of the login), the service checks them over HTTP
 * (/passport/login beside the token endpoints) and gives the session's BDUSS. Cancelling the
 * dialog fails the login with ERROR_CODE_USER_CANCELED.
 */
public class PassportSDK {
    private static final PassportSDK INSTANCE = new PassportSDK();

    public static PassportSDK getInstance() {
        return INSTANCE;
    }

    public void startLogin(Context context, final WebAuthListener listener, final WebLoginDTO dto) {
        final EditText username = new EditText(context);
        username.setHint("用户名");
        final EditText password = new EditText(context);
        password.setHint("密码");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(username);
        form.addView(password);
        final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                WebAuthResult result = new WebAuthResult();
                result.setResult(SapiResult.ERROR_CODE_USER_CANCELED, "用户取消登录");
                listener.onFailure(result);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("登录").setView(form)
                .setOnCancelListener(cancel)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel.onCancel(dialog);
                    }
                })
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        login(username.getText().toString(), password.getText().toString(), dto, listener);
                    }
                });
        if (dto.agreement != null && !dto.agreement.isEmpty()) {
            builder.setMessage("登录即同意" + TextUtils.join("、", dto.agreement.keySet()));
        }
        builder.show();
    }

    private void login(final String username, final String password, final WebLoginDTO dto,
                       final WebAuthListener listener) {
        SapiAccountService.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final WebAuthResult result = new WebAuthResult();
                try {
                    JSONObject body = new JSONObject().put("username", username).put("password", password)
                            .put("login_type", dto.loginType);
                    JSONObject data = SapiAccountService.data("/passport/login", body, null);
                    final SapiAccount session = new SapiAccount(data.getString("bduss"));
                    result.setResult(SapiResult.RESULT_CODE_SUCCESS, "登录成功");
                    SapiAccountManager.getInstance().setSession(session);
                    SapiAccountService.onMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.beforeSuccess(session);
                            listener.onSuccess(result);
                        }
                    });
                } catch (Exception e) {
                    SapiAccountService.failed(result, e);
                    SapiAccountService.onMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(result);
                        }
                    });
                }
            }
        });
    }
}
