/*
 * Stand-in for a sign-in service, which can't be had here: it checks only that both fields are
 * filled, sends no code and signs in to nothing, then reports success to its caller.
 */
package com.example.androidemptyproject.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val etPhone = findViewById<EditText>(R.id.et_phone)
        val etCode = findViewById<EditText>(R.id.et_code)
        findViewById<TextView>(R.id.btn_login).setOnClickListener {
            val hint = when {
                etPhone.text.isBlank() -> R.string.login_phone_hint
                etCode.text.isBlank() -> R.string.login_code_hint
                else -> null
            }
            if (hint != null) {
                Toast.makeText(this, hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_LOGIN_SUCCESS, true))
            finish()
        }
    }

    companion object {
        const val EXTRA_LOGIN_SUCCESS = "extra_login_success"
    }
}
