/*
 * Shows an account screen that loads the stored name, username and email address from the
 * "PASSWORPDIG" preferences, lets the user edit and save them, and starts the password change,
 * security question change and account deletion flows. Each action validates its fields, posts
 * form parameters through RestClient and handles the reply in a CreateaResponseHandler subclass.
 * On success the handler stores data, opens the next dialog or reports completion; on failure it
 * shows the first entry of the response's "Error" array or a fixed message. The password change is
 * three posts to one endpoint numbered by stage_of_request, and the question change is two, each
 * stage opening the next dialog only after the previous post succeeds.
 */
package uk.co.calreno.passwordpig.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.lib.Constants;
import uk.co.calreno.passwordpig.lib.CreateaResponseHandler;
import uk.co.calreno.passwordpig.lib.MGDialog;
import uk.co.calreno.passwordpig.lib.RestClient;
import uk.co.calreno.passwordpig.models.AppUserItem;

public class AccountFragment extends Fragment {

    /**
     * The host activity, cast in onAttach and cleared in onDetach; it is used only to ask the host
     * to log the user out once deletion succeeds.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Takes no arguments, so everything the screen shows comes from shared preferences when the
     * view is built.
     */
    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();
        return fragment;
    }

    public AccountFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        final EditText input_name = (EditText)view.findViewById(R.id.input_name);
        final EditText input_username = (EditText)view.findViewById(R.id.input_username);
        final EditText input_email_address = (EditText)view.findViewById(R.id.input_email_address);
        final CheckBox checkbox_remember_username = (CheckBox) view.findViewById(R.id.checkbox_remember_username);

        // The remember box starts ticked whenever a username is saved for login; its state is
        // written back only after a successful account update.
        if (getActivity().getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE).getString("saved_username_for_login",null) != null) {
            checkbox_remember_username.setChecked(true);
        }

        // Fields are prefilled only for keys that exist; a missing key returns null and leaves the
        // layout's own text in place.
        SharedPreferences prefs = getActivity().getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE);
        String current_name = prefs.getString("name", null);
        String current_username = prefs.getString("username", null);
        String current_email_address = prefs.getString("email_address", null);

        if (current_name != null) { input_name.setText(current_name); }
        if (current_username != null) { input_username.setText(current_username); }
        if (current_email_address != null) { input_email_address.setText(current_email_address); }

        Button button_save = (Button) view.findViewById(R.id.button_save);

        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is read at click time, so the posted values are what the fields hold now,
                // not what was prefilled.
                final String name = input_name.getText().toString();
                final String username = input_username.getText().toString();
                final String email_address = input_email_address.getText().toString();

                // Checks run in field order and stop at the first empty field, which gets the
                // error and focus. For example, with a name filled in and the username empty, only
                // the username is flagged and no request is sent. Whitespace-only text passes
                // because only length is tested.
                if (name.length() == 0) {
                    input_name.setError("Please enter your name.");
                    input_name.requestFocus();
                    return;
                }

                if (username.length() == 0) {
                    input_username.setError("Please enter your username.");
                    input_username.requestFocus();
                    return;
                }

                if (email_address.length() == 0) {
                    input_email_address.setError("Please enter your email address.");
                    input_email_address.requestFocus();
                    return;
                }

                // The three edited values are posted as form fields; nothing is saved locally
                // until the server answers with success.
                RequestParams params = new RequestParams();
                params.put("name",name);
                params.put("username",username);
                params.put("email_address",email_address);

                // The handler is built with the current activity; the callbacks below override its
                // success and failure paths, and each calls the base success handler first.
                RestClient.post(getActivity(),"app_users/update_account",params,new CreateaResponseHandler(getActivity()){
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        super.onSuccess(jsonObject);

                        // The response must carry a Data object with id, api_key and app_salt. If
                        // any of these is missing, the JSONException skips the preference writes
                        // and the toast, so local state stays as it was.
                        try {
                            // Get the relevant details from the response
                            JSONObject Data = jsonObject.getJSONObject("Data");
                            int user_id = Data.getInt("id");
                            String api_key = Data.getString("api_key");
                            String app_salt = Data.getString("app_salt");

                            // Should we remember the username?
                            if (checkbox_remember_username.isChecked()) {
                                // The saved value is the username just submitted, so it matches
                                // what the server accepted.
                                SharedPreferences.Editor editor = getActivity().getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE).edit();
                                editor.putString("saved_username_for_login", username);
                                editor.commit();
                            } else {
                                // Unticking removes the key, so the box starts clear the next time
                                // this view is built.
                                getActivity().getSharedPreferences("PASSWORPDIG", Context.MODE_PRIVATE).edit().remove("saved_username_for_login").commit();
                            }

                            // Store the user data in the app, keeping its dates and subscription type
                            AppUserItem.storeUserData(getActivity(),user_id, name, username, email_address, api_key, app_salt, AppUserItem.getDateAdded(getActivity()), AppUserItem.getSubscriptionExpiryDate(getActivity()), AppUserItem.getLastSubTypeSubscription(getActivity()));

                            // Reached only if every Data field parsed, so this toast confirms both
                            // the server update and the local rewrite.
                            Toast.makeText(getActivity(), "Your account has been updated", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Shows only the first message of the Error array. If the body has no Error
                    // array, or the array is empty, getString(0) or getJSONArray throws and the
                    // generic text is shown instead.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                        try {
                            JSONArray Error = jsonObject.getJSONArray("Error");
                            Toast.makeText(getActivity(),Error.getString(0),Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            Toast.makeText(getActivity(),"Invalid details",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        // The password change starts with a request rather than a dialog, because the first dialog
        // needs the security question that the server returns.
        Button button_update_password = (Button) view.findViewById(R.id.button_update_password);

        button_update_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RequestParams params = new RequestParams();
                // Stage 1 sends no user input; it only asks for the account's security question,
                // which the success handler passes to the first dialog.
                params.put("stage_of_request",1);

                RestClient.post(getActivity(),"app_users/update_password",params,new CreateaResponseHandler(getActivity()){
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        super.onSuccess(jsonObject);

                        try {
                            // A response without Data.security_question opens no dialog and leaves
                            // the user on the account screen.
                            JSONObject Data = jsonObject.getJSONObject("Data");
                            String security_question = Data.getString("security_question");
                            showUpdatePasswordStageOneDialog(security_question);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                        // Uses the same first-error or fallback message as the account save.
                        try {
                            JSONArray Error = jsonObject.getJSONArray("Error");
                            Toast.makeText(getActivity(),Error.getString(0),Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            Toast.makeText(getActivity(),"Invalid details",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        Button button_new_question = (Button) view.findViewById(R.id.button_new_question);
        button_new_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question change starts by asking for the master password in a dialog; no
                // request is made until that is submitted.
                showUpdateQuestionOneDialog();
            }
        });

        Button button_delete_account = (Button) view.findViewById(R.id.button_delete_account);
        button_delete_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion always goes through a confirmation dialog first.
                deleteAccount();
            }
        });

        return view;
    }

    /**
     * Builds a Yes/No confirmation. setCancelable(false) on AlertDialog.Builder stops the back key
     * from closing it, so the user must pick a button.
     */
    private void deleteAccount() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Delete Your Account");
        alert.setMessage("Are you sure you want to delete your account? All account data will be permanently deleted.")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Posted with an empty parameter set; nothing from this screen is sent to
                        // identify the account.
                        RequestParams params = new RequestParams();

                        RestClient.post(getActivity(), "app_users/delete_account", params, new CreateaResponseHandler(getActivity()) {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                super.onSuccess(jsonObject);

                                Toast.makeText(getActivity(), "Your account has been deleted", Toast.LENGTH_SHORT).show();

                                // Logging out is left to the host activity, through the listener
                                // set in onAttach.
                                mListener.onLogoutUser();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

                                // Every failure, whatever its status or body, shows this one
                                // message; the Error array is not read here.
                                Toast.makeText(getActivity(), "Unable to delete account, please check your connection.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Choosing No only closes the dialog; no request is made.
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at attach time, not later when
        // deletion needs the callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    /**
     * Implemented by the host activity; its single method is called after the server confirms the
     * account deletion.
     */
    public interface OnFragmentInteractionListener {
        void onLogoutUser();
    }

    /**
     * Stage 2 of the password change shows the question from stage 1 and posts the typed answer.
     */
    private void showUpdatePasswordStageOneDialog(final String security_question) {
        // The layout id selects the dialog content, and initView wires the widgets it finds in the
        // view passed in.
        MGDialog dialog = new MGDialog(getActivity(), R.layout.dialog_update_password_one,false){
            @Override
            protected void initView(final Dialog dialog, View view) {
                TextView text_security_question = (TextView)view.findViewById(R.id.text_security_question);
                final EditText input_security_answer = (EditText)view.findViewById(R.id.input_security_answer);
                Button button_cancel = (Button)view.findViewById(R.id.button_cancel);
                Button button_submit = (Button)view.findViewById(R.id.button_submit);

                text_security_question.setText(security_question);

                button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                button_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String security_answer = input_security_answer.getText().toString();

                        // An empty answer is flagged in the field and nothing is sent.
                        if (security_answer.length() == 0) {
                            input_security_answer.setError("Please enter your security answer.");
                            input_security_answer.requestFocus();
                            return;
                        }

                        RequestParams params = new RequestParams();
                        // Stage 2 sends the typed answer with the stage number; the question
                        // itself is not sent back.
                        params.put("stage_of_request",2);
                        params.put("security_answer",security_answer);

                        RestClient.post(getActivity(),"app_users/update_password",params,new CreateaResponseHandler(getActivity()){
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                super.onSuccess(jsonObject);

                                // This dialog closes before stage 3 opens, so only one password
                                // dialog is on screen. On failure it stays open so another answer
                                // can be tried.
                                dialog.dismiss();
                                showUpdatePasswordStageTwoDialog();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                                try {
                                    JSONArray Error = jsonObject.getJSONArray("Error");
                                    Toast.makeText(getActivity(),Error.getString(0),Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(getActivity(),"Invalid details",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        };
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Stage 3 of the password change collects the new master password twice and posts both
     * entries.
     */
    private void showUpdatePasswordStageTwoDialog() {
        MGDialog dialog = new MGDialog(getActivity(), R.layout.dialog_update_password_two,false){
            @Override
            protected void initView(final Dialog dialog, View view) {
                final EditText input_password = (EditText)view.findViewById(R.id.input_password);
                final EditText input_confirm_password = (EditText)view.findViewById(R.id.input_confirm_password);
                Button button_cancel = (Button)view.findViewById(R.id.button_cancel);
                Button button_submit = (Button)view.findViewById(R.id.button_submit);

                Constants.fixPasswordFieldFont(input_password);
                Constants.fixPasswordFieldFont(input_confirm_password);

                button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                button_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String password = input_password.getText().toString();
                        final String confirm_password = input_confirm_password.getText().toString();

                        // Only emptiness is tested here, first on the password and then on the
                        // confirmation. Both entries are sent as separate fields.
                        if (password.length() == 0) {
                            input_password.setError("Please enter your password.");
                            input_password.requestFocus();
                            return;
                        }

                        if (confirm_password.length() == 0) {
                            input_confirm_password.setError("Please confirm your password.");
                            input_confirm_password.requestFocus();
                            return;
                        }

                        RequestParams params = new RequestParams();
                        // Stage 3 carries the new password and its confirmation under the
                        // master_password names.
                        params.put("stage_of_request",3);
                        params.put("master_password",password);
                        params.put("confirm_master_password",confirm_password);

                        RestClient.post(getActivity(),"app_users/update_password",params,new CreateaResponseHandler(getActivity()){
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                super.onSuccess(jsonObject);

                                // Success ends the flow here; no further dialog opens.
                                dialog.dismiss();
                                Toast.makeText(getActivity(),"Your master password has been updated",Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                                try {
                                    JSONArray Error = jsonObject.getJSONArray("Error");
                                    Toast.makeText(getActivity(),Error.getString(0),Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(getActivity(),"Invalid details",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        };
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Stage 1 of the security question change sends the master password to
     * app_users/update_question, and only a success opens the dialog for the new question.
     */
    private void showUpdateQuestionOneDialog() {
        MGDialog dialog = new MGDialog(getActivity(), R.layout.dialog_update_question_one,false){
            @Override
            protected void initView(final Dialog dialog, View view) {
                final EditText input_password = (EditText)view.findViewById(R.id.input_password);
                Button button_cancel = (Button)view.findViewById(R.id.button_cancel);
                Button button_submit = (Button)view.findViewById(R.id.button_submit);

                Constants.fixPasswordFieldFont(input_password);

                button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                button_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String master_password = input_password.getText().toString();

                        if (master_password.length() == 0) {
                            input_password.setError("Please enter your master password.");
                            input_password.requestFocus();
                            return;
                        }

                        RequestParams params = new RequestParams();
                        // Stage numbering starts again at 1 for this endpoint, separately from the
                        // password flow.
                        params.put("stage_of_request",1);
                        params.put("master_password",master_password);

                        RestClient.post(getActivity(),"app_users/update_question",params,new CreateaResponseHandler(getActivity()){
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                super.onSuccess(jsonObject);

                                dialog.dismiss();
                                // The next dialog opens only after this one is dismissed, as in
                                // the password flow. A failure keeps this dialog open with the
                                // typed password.
                                showUpdateQuestionTwoDialog();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                                try {
                                    JSONArray Error = jsonObject.getJSONArray("Error");
                                    Toast.makeText(getActivity(),Error.getString(0),Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(getActivity(),"Invalid details",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        };
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Stage 2 collects a new question, an answer and its confirmation, and posts all three in one
     * request.
     */
    private void showUpdateQuestionTwoDialog() {
        MGDialog dialog = new MGDialog(getActivity(), R.layout.dialog_update_question_two,false){
            @Override
            protected void initView(final Dialog dialog, View view) {
                final EditText input_security_question = (EditText)view.findViewById(R.id.input_security_question);
                final EditText input_security_answer = (EditText)view.findViewById(R.id.input_security_answer);
                final EditText input_confirm_security_answer = (EditText)view.findViewById(R.id.input_confirm_security_answer);
                Button button_cancel = (Button)view.findViewById(R.id.button_cancel);
                Button button_submit = (Button)view.findViewById(R.id.button_submit);

                button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                button_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String security_question = input_security_question.getText().toString();
                        final String security_answer = input_security_answer.getText().toString();
                        final String confirm_security_answer = input_confirm_security_answer.getText().toString();

                        // Fields are checked top to bottom, and the first empty one stops the
                        // submit; the answer and its confirmation are not compared here.
                        if (security_question.length() == 0) {
                            input_security_question.setError("Please enter your security question.");
                            input_security_question.requestFocus();
                            return;
                        }

                        if (security_answer.length() == 0) {
                            input_security_answer.setError("Please enter your security answer.");
                            input_security_answer.requestFocus();
                            return;
                        }

                        if (confirm_security_answer.length() == 0) {
                            input_confirm_security_answer.setError("Please confirm your security answer.");
                            input_confirm_security_answer.requestFocus();
                            return;
                        }

                        RequestParams params = new RequestParams();
                        params.put("stage_of_request",2);
                        params.put("security_question",security_question);
                        params.put("security_answer",security_answer);
                        params.put("confirm_security_answer",confirm_security_answer);

                        RestClient.post(getActivity(),"app_users/update_question",params,new CreateaResponseHandler(getActivity()){
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                super.onSuccess(jsonObject);

                                // Success closes the dialog and ends the flow; a failure keeps it
                                // open with the entered text.
                                dialog.dismiss();
                                Toast.makeText(getActivity(),"Your security question has been updated",Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                                try {
                                    JSONArray Error = jsonObject.getJSONArray("Error");
                                    Toast.makeText(getActivity(),Error.getString(0),Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(getActivity(),"Invalid details",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        };
        dialog.setCancelable(true);
        dialog.show();
    }
}
