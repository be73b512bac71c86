/*
 * Entry screen that stores the device's Android ID and a readable model name, then lets the user
 * pick TV or phone mode. Before any listener is set, it runs the SkProtect calls and two
 * IsVpnActiveKt checks, and if either check returns true the process exits. Each tile saves its
 * choice under "device_type" in "user_preferences". navigateToLogin then reads "isLogged" from
 * "preferenciasLogin" to open MainActivity or Login, and closes this screen.
 */
package com.sylato.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SelectionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selection);
        SkProtect.init(this);
        SkProtect.CharlieProtect();



        // Verificar herramientas de captura de paquetes y VPN activa
        if (IsVpnActiveKt.PackageActive(this)){
            Toast.makeText(this, "Acceso restringido para dispositivos con herramientas de captura de paquetes", Toast.LENGTH_SHORT).show();
            finish();
            // finish alone would let onCreate run on and register listeners, so System.exit stops
            // the process at once.
            System.exit(0);
        }

        if (IsVpnActiveKt.isVpnActive(this)) {
            Toast.makeText(this, "Sniffer detectado cerrando app.", Toast.LENGTH_LONG).show();
            finish();
            System.exit(0);
        }
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        //Solicitud de IDspositivo

        SharedPreferences preferences = getSharedPreferences("preferenciasUser", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("AndroidID", androidId);
        String modelo = obtenerNombreDeDispositivo();
        editor.putString("Modelo", modelo);
        // apply writes in the background; the ID and model go to "preferenciasUser", a separate
        // file from the device choice and the login flag.
        editor.apply();



        LinearLayout llTV = findViewById(R.id.ll_tv);
        LinearLayout llPhone = findViewById(R.id.ll_phone);

        llTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection("tv");
                navigateToLogin();
            }
        });

        llPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection("phone");
                navigateToLogin();
            }
        });
    }
    public String obtenerNombreDeDispositivo() {
        String fabricante = Build.MANUFACTURER; // Fabricante del dispositivo
        String modelo = Build.MODEL; // Modelo del dispositivo

        // Verificar si el modelo ya incluye el nombre del fabricante para evitar duplicidades
        if (modelo.startsWith(fabricante)) {
            return primeraLetraMayuscula(modelo);
        } else {
            return primeraLetraMayuscula(fabricante) + " " + modelo;
        }
    }

    private String primeraLetraMayuscula(String texto) {
        // Null or empty input gives an empty string rather than throwing.
        if (texto == null || texto.length() == 0) {
            return "";
        }
        char primeraLetra = texto.charAt(0);
        if (Character.isUpperCase(primeraLetra)) {
            return texto;
        } else {
            // Only the first character changes, so "xiaomi" becomes "Xiaomi" and the rest is kept
            // as is.
            return Character.toUpperCase(primeraLetra) + texto.substring(1);
        }
    }

    private void saveSelection(String deviceType) {
        SharedPreferences sharedPreferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("device_type", deviceType);
        editor.apply();
    }

    private void navigateToLogin() {

        SharedPreferences preferences = getSharedPreferences("preferenciasLogin", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The flag is stored as a string and defaults to "0" when absent; a non-numeric value
        // makes parseInt throw NumberFormatException.
        int isLogged = Integer.parseInt(preferences.getString("isLogged","0"));

        if(isLogged==1)
        {//Si esta en 1 ya en una session logeada por lo que envio a la principal.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.faid_1, R.anim.faid_2);

        }
        else
        {//Si esta en 0 envio al login normal.
            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
            overridePendingTransition(R.anim.faid_1, R.anim.faid_2);
        }
        // Finishing removes this screen from the back stack, so Back from Login or MainActivity
        // does not return here.
        finish();
    }
}
