package com.cydavex.argusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;

public class ServerLoginTest extends AppTestBase {

    @Test
    public void logIn() {
        launch();
        dismissDialogs();
        type(R.id.urlEntry, tokenUrl());
        type(R.id.databaseEntry, DATABASE);
        assertEquals(View.VISIBLE, view(R.id.loginBtn).getVisibility());
        click(R.id.loginBtn);
        dismissDialogs();
        type(R.id.userNametxt, USER);
        type(R.id.argusPassword, PASSWORD);
        click(LoginFragment.class, R.id.loginbtn);
        SharedPreferences prefs = activity.getSharedPreferences("Argus_Prefs_Key", Context.MODE_PRIVATE);
        waitFor("login", () -> prefs.contains("isLoggedIn"));
        System.out.println("TEXT " + screenText() + "\nDIALOG " + dialogText());
    }
}
