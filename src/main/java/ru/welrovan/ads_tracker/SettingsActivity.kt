/*
 * Loads three settings from Room into an edit screen, checks the two text fields when the button
 * is pressed, and saves them before finishing with RESULT_OK. The auto-call switch is saved on
 * each toggle, apart from the button. Both listeners capture the loaded SettingAttr objects and
 * change them in place, so each save rewrites the same named row.
 */
package ru.welrovan.ads_tracker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.switchmaterial.SwitchMaterial

class SettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val vEditAppCode = findViewById<EditText>(R.id.settings_app_code)
        val vSwitchAutoCall = findViewById<SwitchMaterial>(R.id.switch_auto_calls)
        val vButton = findViewById<Button>(R.id.settings_button)
        val vAppCodeValidationError = findViewById<TextView>(R.id.app_code_validation_error)
        val vEditAdsListLimit = findViewById<EditText>(R.id.settings_ads_list_limit)
        val vAdsListLimitValidationError = findViewById<TextView>(R.id.ads_list_limit_validation_error)

        val settingDao = getDB(applicationContext).settingDao()

        // Missing rows fall back to defaults (empty code, limit 20, auto-calls off), which reach
        // the database only once saved.
        val appCode = settingDao.getAttr("appCode") ?: SettingAttr("appCode", "")
        val adsListLimit = settingDao.getAttr("adsListLimit") ?: SettingAttr("adsListLimit", "20")
        val autoCalls = settingDao.getAttr("autoCalls") ?: SettingAttr("autoCalls", "false")

        vAppCodeValidationError.visibility = View.INVISIBLE
        vAdsListLimitValidationError.visibility = View.INVISIBLE

        vEditAppCode.setText(appCode.attrVal)
        vEditAdsListLimit.setText(adsListLimit.attrVal)
        vButton.setOnClickListener {
            var hasErrors = false

            // Both checks run even when the first fails, so every invalid field shows its error at
            // once.
            if (!validateAppCode(vEditAppCode.text.toString())) {
                hasErrors = true
                vAppCodeValidationError.visibility = View.VISIBLE
            }

            if (!validateAdsListLimit(vEditAdsListLimit.text.toString())) {
                hasErrors = true
                vAdsListLimitValidationError.visibility = View.VISIBLE
            }

            // Nothing is saved unless both fields pass; the result Intent carries no extras.
            if (!hasErrors){
                appCode.attrVal = vEditAppCode.text.toString()
                settingDao.upsertAttr(appCode)

                adsListLimit.attrVal = vEditAdsListLimit.text.toString()
                settingDao.upsertAttr(adsListLimit)

                val i = Intent()
                setResult(RESULT_OK, i)
                finish()
            }

        }

        // The stored state is applied before the listener is attached, so restoring it causes no
        // upsert; toBoolean reads any value but "true" (ignoring case) as false.
        vSwitchAutoCall.isChecked = autoCalls.attrVal.toBoolean()
        vSwitchAutoCall.setOnCheckedChangeListener { _, isChecked ->
            autoCalls.attrVal = isChecked.toString()
            settingDao.upsertAttr(autoCalls)
        }


    }

}
