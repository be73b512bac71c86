/*
 * Runs the sign-in screen: it exits at once if either check on IsVpnActiveKt reports true, then
 * records the device ID and model and fills in the last saved username. Pressing the login button
 * posts the credentials and parses the user record from the JSON reply. If that succeeds, two
 * background GET checks follow in a chain: first the subscription state, then the device slot.
 * Only when both checks return a value of 1 or more is MainActivity opened. The two
 * SharedPreferences files, "preferenciasLogin" and "preferenciasUser", carry state between these
 * steps, and the later steps read back what the earlier ones wrote.
 */
package com.sylato.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain Activity screen; every network reply is handled either on the Volley main-thread callbacks
 * or through runOnUiThread, so all view and dialog work stays on the UI thread.
 */
public class Login extends Activity {

    /**
     * Bound to the layout in onCreate; usuario and password hold the last values read from the
     * fields, and getParams in ReadUser reads them again when the request is built.
     */
    EditText edtUsuario, edtPassword;
    String usuario, password;
    Button btnLogin;
    /**
     * Tracks whether the password is shown; it starts false, so the first tap on btnMostrarSenha
     * reveals the text.
     */
    private boolean isMostrarSenha = false;
    private ImageView btnMostrarSenha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The SkProtect calls run before the two IsVpnActiveKt checks; if either check returns
        // true, the toast is shown, the activity finishes and System.exit ends the process, so
        // nothing below runs.
        SkProtect.init(this);
        SkProtect.CharlieProtect();
        if (IsVpnActiveKt.PackageActive(this)) {
            Toast.makeText(this, "Acceso restringido para dispositivos con herramientas de captura de paquetes", Toast.LENGTH_SHORT).show();
            finish();
            System.exit(0);
        }
        if (IsVpnActiveKt.isVpnActive(this)) {
            Toast.makeText(this, "Acceso restringido para dispositivos con herramientas de captura de paquetes", Toast.LENGTH_LONG).show();
            finish();
            System.exit(0);
        }

        TextView version = findViewById(R.id.textViewVersion);

        // Shows the versionName from the package manager; if the lookup fails, the label keeps its
        // layout text and only a stack trace is printed.
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(), 0);
            version.setText("Version " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Saves the ANDROID_ID and the formatted device name into "preferenciasUser" on every
        // launch. apply writes asynchronously, so this step does not block onCreate.
        String idAndroid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences pre = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor userPreferences3= pre.edit();
        userPreferences3.putString("AndroidID", idAndroid);
        userPreferences3.putString("Modelo", obtenerNombreDeDispositivo());
        userPreferences3.apply();


        edtUsuario = findViewById(R.id.usuario);
        edtPassword = findViewById(R.id.pass);
        btnLogin = findViewById(R.id.button2);

        btnMostrarSenha = findViewById(R.id.btnShow);

        // Each tap flips isMostrarSenha and switches the input type between the visible and the
        // masked password variations, updating the eye icon to match.
        btnMostrarSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMostrarSenha = !isMostrarSenha;
                if(isMostrarSenha){
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btnMostrarSenha.setImageResource(R.drawable.show);
                }else{
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btnMostrarSenha.setImageResource(R.drawable.hide);
                }

            }
        });



        // Must run after edtUsuario is bound, because it writes the saved username into that
        // field.
        RecuperaPreferencias();

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Together with setEnabled(false), this blocks double submits. Every branch below
                // schedules a re-enable 5000 ms later, and an empty field schedules two, so the
                // button comes back after 5 seconds even while a request is still running.
                if (!btnLogin.isEnabled()) return;

                btnLogin.setEnabled(false);

                usuario = edtUsuario.getText().toString();
                password = edtPassword.getText().toString();




                // The username is checked first: with both fields empty, only the username error
                // is shown and no request is sent.
                if (!usuario.isEmpty()) {
                    if (!password.isEmpty()) {
                        ReadUser("https://api.example/auth_usuario.php", usuario, password);
                    } else {
                        edtPassword.requestFocus();
                        edtPassword.setError("Datos vacíos en contraseña.");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnLogin.setEnabled(true); // habilitar el botón 5 segundos después
                            }
                        }, 5000); // 5000 milisegundos = 5 segundos
                    }
                } else {
                    edtUsuario.requestFocus();
                    edtUsuario.setError("Datos vacíos en correo.");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnLogin.setEnabled(true); // habilitar el botón 5 segundos después
                        }
                    }, 5000); // 5000 milisegundos = 5 segundos
                }

                // Habilitar el botón 5 segundos después.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnLogin.setEnabled(true);
                    }
                }, 5000); // 5000 milisegundos = 5 segundos
            }
        });
    }

    /**
     * Sends usuario, password and token as a POST form body through Volley. The listener runs on
     * the main thread, and any network or HTTP error, or a reply missing an expected key, shows
     * the same error dialog.
     */
    private void ReadUser(String URL, String usuario, String password) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject jsonObject = new JSONObject(response);
                            String correo = jsonObject.getString("usu_usuario");
                            // The value is discarded, but the key must still be present; if it is
                            // missing, getString throws JSONException and the error dialog
                            // appears.
                            jsonObject.getString("usu_nombres");
                            String tipo = jsonObject.getString("usu_tipo");
                            String vence = jsonObject.getString("usu_vencimiento");

                            // Order matters: the two save methods commit synchronously, so
                            // compruebaFecha2 can read the Email just written to
                            // "preferenciasUser".
                            GuardarPreferencias3();
                            GuardarPreferencias2(correo, tipo, vence);
                            compruebaFecha2();

                        } catch (JSONException e) {
                            e.printStackTrace();

                            mostrarDialogoError();
                        }


                    }
                },

                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        mostrarDialogoError();

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // getParams is called when Volley builds the request body, and the map is
                // form-encoded into that body.
                Map<String, String> params = new HashMap<>();


                params.put("usuario", usuario);
                params.put("password", password);
                params.put("token", "YOUR_API_TOKEN");

                return params;
            }
        };
        // A new RequestQueue is created for this one request.
        RequestQueue requestQueue = Volley.newRequestQueue(Login.this);
        requestQueue.add(postRequest);
    }

    /**
     * Inflates dialog_user_incorrecto, and its accept button only dismisses the dialog, leaving
     * the user on the login form.
     */
    private void mostrarDialogoError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_user_incorrecto, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // The transparent window background lets the inflated layout's own shape show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button buttonAceptar = dialogView.findViewById(R.id.btn_user_incorrecto);
        buttonAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Saves the username for prefill on the next launch, drops any stored "Password" key, and sets
     * isLogged to "1"; isLogged is a String, not a boolean.
     */
    private void GuardarPreferencias3() {
        SharedPreferences preferences3 = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor userPreferences= preferences3.edit();
        userPreferences.putString("Usuario", usuario);
        userPreferences.remove("Password");
        userPreferences.putString("isLogged", "1");
        userPreferences.commit();
    }


    /**
     * Stores the server's usu_usuario, usu_tipo and usu_vencimiento values as Email, Plan and
     * Vence, which compruebaDispo later reads back to build the MainActivity extras.
     */
    private void GuardarPreferencias2(String correo, String tipo, String vence) {
        SharedPreferences preferences3 = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor userPreferences3 = preferences3.edit();
        userPreferences3.putString("Email", correo);
        userPreferences3.putString("Plan", tipo);
        userPreferences3.putString("Vence", vence);
        userPreferences3.commit();
    }

    /**
     * An empty string is the default, so with no saved user the field stays blank; usuario is
     * synced to the field text.
     */
    private void RecuperaPreferencias() {
        SharedPreferences preferences3 = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
        edtUsuario.setText(preferences3.getString("Usuario", ""));

        usuario = edtUsuario.getText().toString();
    }


    /**
     * Checks the subscription by GET on a background thread, then decides on the UI thread. Every
     * line of the reply goes into link, but only the first is parsed. An int of 1 or more
     * continues to compruebaDispo, and 0 means expired.
     */
    private void compruebaFecha2() {
        SharedPreferences preferences3 = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        final String miUser = preferences3.getString("Email", "");
        preferences3.getString("Plan", "");
        preferences3.getString("Vence", "");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<String> link = new ArrayList<>();
                try {
                    HttpURLConnection urlConnection;
                    String enlace = "http://api.example/fecha.php?us=" + URLEncoder.encode(miUser, "UTF-8");

                    URL url = new URL(enlace);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Only the connect phase has a 3000 ms limit. Any exception, including a
                    // timeout, is swallowed and leaves link empty.
                    urlConnection.setConnectTimeout(3000);

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String next;
                    while ((next = bufferedReader.readLine()) != null) {
                        link.add(next);
                    }
                    bufferedReader.close();
                } catch (Exception e) {
                }


                // Posted only after the reader loop ends, so the UI thread sees the complete list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //aqui guarda preferencia de isLogged para saber si el usuario entro a la app, de no entrar no lo redirecciona directamente


                            final int estadoUser = Integer.parseInt(link.get(0));

                            // If link is empty or its first line is not an integer, link.get or
                            // parseInt throws; the catch below prints the error and the screen
                            // stays as it is. A negative value matches neither branch and also
                            // does nothing.
                            if (estadoUser >= 1) {

                                compruebaDispo();

                            }

                            if (estadoUser == 0) {

                                Toast.makeText(getApplicationContext(), "! Suscripcion Expirada ¡", Toast.LENGTH_SHORT).show();
                                // Marks the user as logged out, then wipes "preferenciasUser",
                                // which also drops the AndroidID and Modelo saved in onCreate.
                                SharedPreferences preferences3 = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                                SharedPreferences.Editor userPreferences = preferences3.edit();
                                userPreferences.putString("isLogged", "0");
                                userPreferences.commit();
                                getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().remove( "preferenciasUser" );
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });

        thread.start();
    }

    /**
     * Fires a GET and ignores both the reply and any error; it runs only from the device-slot
     * success path.
     */
    private void actu1Dispo(final String url) {
        final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },

                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                }
        );
        RequestQueue requestQueue = Volley.newRequestQueue(Login.this);
        requestQueue.add(postRequest);
    }

    /**
     * Second gate, run only after compruebaFecha2 sees a value of 1 or more. It reads Email, Plan
     * and Vence before starting the thread, then fetches dispo.php the same way and applies the
     * same rules for an empty list, a parse failure or a negative value.
     */
    private void compruebaDispo() {
        SharedPreferences preferences3 = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE);
        final String miUser = preferences3.getString("Email", "");
        final String miPlan = preferences3.getString("Plan", "");
        final String miVence = preferences3.getString("Vence", "");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {


                ArrayList<String> link = new ArrayList<>();

                try {
                    HttpURLConnection urlConnection;
                    String enlace = "http://api.example/dispo.php?us=" + URLEncoder.encode(miUser, "UTF-8");


                    URL url = new URL(enlace);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(3000);


                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));


                    String next;
                    while ((next = bufferedReader.readLine()) != null) {
                        link.add(next);
                    }
                    bufferedReader.close();
                } catch (Exception e) {
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            //recibe el estado de la dispo, transforma a int y compara para dejar entrar

                            final int estadoDispo = Integer.parseInt(link.get(0));

                            // For a value of 1 or more, this path calls the mas1dispo endpoint,
                            // registers the device, sets isLogged to "1", opens MainActivity and
                            // finishes this screen.
                            if (estadoDispo >= 1) {

                                //ingresa
                                actu1Dispo("http://api.example/mas1dispo.php?usuario=" + URLEncoder.encode(miUser, "UTF-8"));

                                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                // Built from the saved email, the raw ANDROID_ID and the formatted
                                // device name; the email and device name are URL-encoded, and the
                                // ID is added as it stands.
                                String url = "http://api.example/register_id.php?email=" + URLEncoder.encode(miUser, "UTF-8") + "&android_id=" + android_id + "&modelo_id=" + URLEncoder.encode(obtenerNombreDeDispositivo(), "UTF-8");
                                registra_id(url);

                                SharedPreferences preferences3 = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                                SharedPreferences.Editor userPreferences = preferences3.edit();
                                userPreferences.putString("isLogged", "1");
                                userPreferences.commit();

                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.putExtra("Name", miUser);
                                intent.putExtra("Tipo", miPlan);
                                intent.putExtra("Fecha", miVence);
                                intent.putExtra("JsonTmp", "https://lists.example/" + miPlan + ".json");

                                startActivity(intent);
                                finish();
                            }

                            // A value of 0 means no device slot: the login state is reset exactly
                            // as in compruebaFecha2, and a blocking dialog is shown.
                            if (estadoDispo == 0) {

                                SharedPreferences preferences3 = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE);
                                SharedPreferences.Editor userPreferences = preferences3.edit();
                                userPreferences.putString("isLogged", "0");
                                userPreferences.commit();
                                getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().remove( "preferenciasUser" );

                                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                                LayoutInflater inflater = getLayoutInflater();
                                View dialogView = inflater.inflate(R.layout.dialog_user_maximo, null);
                                builder.setView(dialogView);
                                AlertDialog dialog = builder.create();
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                Button buttonAceptar = dialogView.findViewById(R.id.btn_maximo_user);
                                buttonAceptar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        // Volver a abrir la pantalla de login
                                        Intent intent = new Intent(getApplicationContext(), Login.class);
                                        // A fresh Login instance replaces this one, so onCreate
                                        // runs again, including the protection checks and the
                                        // username prefill.
                                        startActivity(intent);
                                        finish(); // Finalizar la actividad actual
                                    }
                                });
                                dialog.show();

                                // After this, back presses and outside taps do not close the
                                // dialog, so only the accept button leaves it.
                                dialog.setCancelable(false);


                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

        });
        thread.start();

    }

    /**
     * Sends the device registration as a fire-and-forget GET: the reply and any error are both
     * ignored, and the login flow does not wait for it.
     */
    private void registra_id(final String url) {
        final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {


                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },

                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }
        );

        RequestQueue requestQueue = Volley.newRequestQueue(Login.this);
        requestQueue.add(postRequest);
    }

    /**
     * When the model already begins with the manufacturer (case-sensitive), only the model is
     * used. For example, "Google" with "Google Pixel" gives "Google Pixel", and "samsung" with
     * "SM-T500" gives "Samsung SM-T500".
     */
    public String obtenerNombreDeDispositivo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return primeraLetraMayuscula(model);
        } else {
            return primeraLetraMayuscula(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is capitalised, so "xiaomi" becomes "Xiaomi", "LG" stays as it is,
     * and null or "" returns "".
     */
    private String primeraLetraMayuscula(String nombre) {
        if (nombre == null || nombre.length() == 0) {
            return "";
        }
        char primeraLetra = nombre.charAt(0);
        if (Character.isUpperCase(primeraLetra)) {
            return nombre;
        } else {
            return Character.toUpperCase(primeraLetra) + nombre.substring(1);
        }
    }
}
