/*
 * Collects a driver's sign-up details, checks them locally and against the Parse backend, and
 * hands the result to the host activity. A button press runs isValidData. If that passes,
 * checkEmailExists counts Parse users with the same email; on zero, getCarCompany looks up the Car
 * with a matching plate, including its company. A found car sends the trimmed form values plus the
 * car id, company id and optional policy URL to setAccountData, while a taken email goes to
 * emailDuplicity. The host activity must implement InterfaceConnection, which is held from
 * onAttach until onDetach.
 */
package com.brirator.aircabdriver.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brirator.aircabdriver.R;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class AccountSignFragment extends Fragment {


    private InterfaceConnection interfaceConnection;

    private Button signButton;
    private Context mainContext;
    private String companyId;
    private EditText nameET, lastNameET, mailET, phoneET, passET, confirmPassET, carPlateET;
    private ProgressBar progressBar;

    /**
     * Stays empty unless a matched company has a policyUrl field.
     */
    private String policyUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_sign, container, false);

        // Context kept for the Toasts shown from the Parse callbacks.
        mainContext = getContext();
        signButton = view.findViewById(R.id.signBtn);
        nameET = view.findViewById(R.id.name);
        lastNameET = view.findViewById(R.id.lastName);
        mailET = view.findViewById(R.id.email);
        phoneET = view.findViewById(R.id.phone);
        passET = view.findViewById(R.id.password);
        confirmPassET = view.findViewById(R.id.password2);
        carPlateET = view.findViewById(R.id.carPlate);
        progressBar = view.findViewById(R.id.progressBar);
        // Hidden until a backend request is in flight. Each request shows it and disables the
        // button, which blocks repeated submissions.
        progressBar.setVisibility(View.GONE);

        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidData()) {
                    checkEmailExists();
                } else {
                    Toast.makeText(mainContext, "Llene los campos correctamente", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * Null or empty text fails before the pattern check. Otherwise the whole text must match
     * Android's EMAIL_ADDRESS pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public boolean isValidData() {
        // Every check runs even after one fails, so all invalid fields get their error marks in a
        // single pass.
        boolean valid = true;

        // The field is rewritten with its trimmed text, so the same value is validated, queried
        // and sent.
        mailET.setText(mailET.getText().toString().trim());
        if (!isValidEmail(mailET.getText())) {
            mailET.setError("Escriba un email válido");
            valid = false;
        } else {
            mailET.setError(null);
        }

        if (nameET.getText().length() == 0) {
            nameET.setError("Escriba su nombre");
            valid = false;
        }

        if (lastNameET.getText().length() == 0) {
            lastNameET.setError("Escriba su apellido");
            valid = false;
        } else {
            lastNameET.setError(null);
        }

        if (phoneET.getText().length() == 0) {
            phoneET.setError("Escriba su teléfono");
            valid = false;
        } else {
            phoneET.setError(null);
        }
        if (passET.getText().length() == 0) {
            passET.setError("Escriba su contraseña");
            valid = false;
        } else {
            passET.setError(null);
        }
        if (confirmPassET.getText().length() == 0) {
            confirmPassET.setError("Confirme su contraseña");
            valid = false;
        } else {
            confirmPassET.setError(null);
        }
        if (carPlateET.getText().length() == 0) {
            carPlateET.setError("Escriba la placa de su vehículo");
            valid = false;
        } else {
            carPlateET.setError(null);
        }
        // Runs last, so a mismatch overrides the errors cleared above on both password fields. For
        // example, "abc" and "abd" mark both fields.
        if (!passET.getText().toString().equals(confirmPassET.getText().toString())) {
            passET.setError("Las contraseñas no coinciden");
            confirmPassET.setError("Las contraseñas no coinciden");
            valid = false;
        }
        return valid;
    }

    private void getCarCompany(String plate) {
        progressBar.setVisibility(View.VISIBLE);
        signButton.setEnabled(false);
        // The plate is matched against the field's text exactly as typed.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Car");
        query.whereEqualTo("plate", plate);
        // Including company fetches the pointed-to company together with the car, so the reads of
        // its id and policyUrl below need no second request.
        query.include("company");

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject car, ParseException exception) {
                // Nothing is handed over once the screen is left.
                if (interfaceConnection == null) {
                    return;
                }

                progressBar.setVisibility(View.GONE);
                signButton.setEnabled(true);
                // Only "no car with this plate" shows the not-found message; another failure
                // asks to try again.
                if (car != null) {
                    ParseObject company = car.getParseObject("company");
                    companyId = company.getObjectId();
                    if(company.has("policyUrl")) {
                        policyUrl = company.getString("policyUrl");
                    }
                    // Values are trimmed again here, including the password, so spaces typed
                    // around it are dropped.
                    interfaceConnection.setAccountData(nameET.getText().toString().trim(),
                            lastNameET.getText().toString().trim(),
                            phoneET.getText().toString().trim(),
                            mailET.getText().toString().trim(),
                            passET.getText().toString().trim(),
                            car.getObjectId(),
                            companyId,
                            policyUrl);
                } else if (exception.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    Toast.makeText(mainContext, "Vehiculo no encontrado en el sistema", Toast.LENGTH_LONG)
                            .show();
                    carPlateET.setError("Vehiculo no encontrado en el sistema");
                } else {
                    Toast.makeText(mainContext, "Ocurrió un error, intente de nuevo", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void checkEmailExists() {
        progressBar.setVisibility(View.VISIBLE);
        signButton.setEnabled(false);
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // whereEqualTo compares exactly, so the already trimmed email must equal the stored one
        // character for character.
        query.whereEqualTo("email", mailET.getText().toString());

        // The progress bar and disabled button set above stay as they are until this callback
        // settles one of its three outcomes.
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // Nothing is handed over once the screen is left.
                if (interfaceConnection == null) {
                    return;
                }
                // Any count above zero means the email is taken. In that case the button stays
                // disabled and the host activity decides what happens next. A failed count stops
                // the sign-up.
                if (e != null) {
                    progressBar.setVisibility(View.GONE);
                    signButton.setEnabled(true);
                    Toast.makeText(mainContext, "Ocurrió un error, intente de nuevo", Toast.LENGTH_LONG).show();
                } else if (count > 0) {
                    progressBar.setVisibility(View.GONE);
                    signButton.setEnabled(false);
                    interfaceConnection.emailDuplicity(mailET.getText().toString());
                } else {
                    // The progress bar stays visible and the button disabled while the car lookup
                    // runs. The getCarCompany callback restores them.
                    getCarCompany(carPlateET.getText().toString());

                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast uses the activity, not the context argument. A host that does not implement
            // the interface fails here with a ClassCastException naming the context.
            interfaceConnection = (InterfaceConnection) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "se deben implementar las interfaces");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that Parse callbacks arriving after the fragment is gone see null and return
        // early.
        interfaceConnection = null;
    }

    /**
     * Implemented by the host activity. emailDuplicity receives the email as typed, and
     * setAccountData receives the full form once the car is found.
     */
    public interface InterfaceConnection {
        void emailDuplicity(String email);

        void setAccountData(String name, String lastName, String phone, String email, String password,
                            String carId, String companyId, String policy);
    }
}
