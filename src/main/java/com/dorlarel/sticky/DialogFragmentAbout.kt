/*
 * Shows a full-screen, title-less about dialog that is colored by the saved background type and
 * turns each tap into a result for the host activity. onCreateDialog wires the OK, privacy policy,
 * ad settings and licenses taps. Each tap sends a one-shot PendingIntent carrying
 * targetRequestCode and its own result code, then dismisses the dialog. The request code is the
 * only state that survives recreation: onSaveInstanceState saves it, and onCreateDialog restores
 * it before any listener reads it.
 */
package com.dorlarel.sticky

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.app.PendingIntent.CanceledException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dorlarel.sticky.pref.PrefIO

class DialogFragmentAbout: DialogFragment() {
    /**
     * These are the result codes sent to the activity. Starting at 1001 keeps them apart from
     * RESULT_OK (-1), RESULT_CANCELED (0) and each other.
     */
    companion object {
        const val BUNDLE_KEY_RESULT_CODE = "bundleKey_resultCode"
        const val PRIVACY_POLICY = 1001
        const val AD_SETTINGS    = 1002
        const val LICENSES       = 1003
    }

    /**
     * Reads the stored integer, falls back to WHITE's number when nothing is stored, and maps it
     * back to a BackgroundType. It needs an attached context.
     */
    private fun getBackgroundType(): PrefIO.BackgroundType {
        return PrefIO.BackgroundType.getBackgroundType(
            PrefIO.getInteger(requireContext(),
                getString(R.string.preference_key_background_type),
                PrefIO.BackgroundType.WHITE.number
            )
        )
    }
    // -----------------------------------------------------------------------------------
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // On recreation, puts the saved request code back with a null target, so the click
        // handlers send the same targetRequestCode as before.
        if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_RESULT_CODE))
            setTargetFragment(null, savedInstanceState.getInt(BUNDLE_KEY_RESULT_CODE))

        val dialog = Dialog(requireActivity())
        // requestFeature must run before setContentView, or the window throws.
        dialog.window!!.requestFeature( Window.FEATURE_NO_TITLE )
        dialog.setContentView(R.layout.dialog_flagment_about )
        //対話ボックスを全画面サイズにする
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        //背景透明
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        // ---------------------------------------
        val linearLayoutBG  = dialog.findViewById(R.id.aboutDialog_linearLayout_BG) as LinearLayout
        val textViewAppName = dialog.findViewById(R.id.aboutDialog_TextView_AppName) as TextView
        val textViewVersion = dialog.findViewById(R.id.aboutDialog_TextView_Version) as TextView
        val textViewPrivacy = dialog.findViewById(R.id.aboutDialog_TextView_PrivacyPolicy) as TextView
        val textViewAdSettings = dialog.findViewById(R.id.aboutDialog_TextView_AdSettings) as TextView
        val textViewLicenses = dialog.findViewById(R.id.aboutDialog_TextView_licenses) as TextView
        val buttonOK        = dialog.findViewById(R.id.aboutDialog_Button_OK) as Button
        // ---------------------------------------
        // 広告設定は非表示
        textViewAdSettings.visibility = View.GONE
        // 背景タイプに合わせて背景と文字色を切り替える
        var imgBgId = R.drawable.bg_b_tab_light
        // The dark tab background is the default. The hex literal is a Long here, and toInt keeps
        // its bits as an ARGB color int.
        var textColor = 0xffeeeeee.toInt()

        // Only WHITE switches to the light background and dark text. Every other type keeps the
        // defaults above.
        if(getBackgroundType() == PrefIO.BackgroundType.WHITE) {
            imgBgId = R.drawable.bg_w_tab_light
            textColor = 0xff424242.toInt()
        }

        linearLayoutBG.setBackgroundResource(imgBgId)
        textViewAppName.setTextColor(textColor)
        textViewVersion.setTextColor(textColor)     // バージョンにも色適用
        textViewPrivacy.setTextColor(textColor)     // プライバシーポリシーにも色適用
        // The ad settings view still gets the color and a click listener although it is GONE, so
        // it would work if it were shown.
        textViewAdSettings.setTextColor(textColor)  // 広告設定にも色適用
        textViewLicenses.setTextColor(textColor)    // ライセンスにも色適用
        // ---------------------------------------
        // OKボタンクリック処理
        buttonOK.setOnClickListener(View.OnClickListener {
            // resultCodeにその値をセットして親アクティビティのonActivityResult()へ返す
            val intent = Intent()
            // Sends to this activity's onActivityResult with targetRequestCode as requestCode and
            // the argument of send as resultCode. FLAG_ONE_SHOT allows a single send.
            val pendingIntent = requireActivity().createPendingResult(targetRequestCode, intent, PendingIntent.FLAG_ONE_SHOT)
            // A cancelled intent is ignored, and the dialog is dismissed anyway.
            try { pendingIntent.send( Activity.RESULT_OK )
            } catch (e: CanceledException) {}

            dismiss()
        })
        // プライバシーポリシークリック処理
        textViewPrivacy.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            val pendingIntent = requireActivity().createPendingResult(targetRequestCode, intent, PendingIntent.FLAG_ONE_SHOT)
            // Same path as OK, with resultCode 1001.
            try { pendingIntent.send(PRIVACY_POLICY)
            } catch (e: CanceledException) {}

            dismiss()
        })
        // 広告設定クリック処理
        textViewAdSettings.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            val pendingIntent = requireActivity().createPendingResult(targetRequestCode, intent, PendingIntent.FLAG_ONE_SHOT)
            try { pendingIntent.send(AD_SETTINGS)
            } catch (e: CanceledException) {}

            dismiss()
        })
        // ライセンスクリック処理
        textViewLicenses.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            val pendingIntent = requireActivity().createPendingResult(targetRequestCode, intent, PendingIntent.FLAG_ONE_SHOT)
            try { pendingIntent.send(LICENSES)
            } catch (e: CanceledException) {}

            dismiss()
        })

        return dialog
    }
    // -----------------------------------------------------------------------------------
    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the code, then clears the target fragment while keeping the code, before super
        // saves the fragment state.
        outState.putInt(BUNDLE_KEY_RESULT_CODE, targetRequestCode)
        setTargetFragment(null,  targetRequestCode )
        super.onSaveInstanceState(outState)
    }
}
