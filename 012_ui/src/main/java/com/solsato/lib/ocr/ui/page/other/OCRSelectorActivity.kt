/*
 * Lets the user pick a country and a document type, then starts OCR with the chosen steps. Each
 * emission of the view model's optionsRaw flow rebuilds the radio group. Checking a row writes its
 * id into viewModel.progress, and progress in turn enables or disables the continue button. A
 * country picked in CountrySelectorActivity returns an index into countryList, and options are
 * emitted again only when that index differs from pageIndex. Continue runs FeatureSelectionTask
 * and hands options built from the intent extras to AuthmeUI.startOcr.
 */
package com.solsato.lib.ocr.ui.page.other

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.solsato.common.AuthmeEventTracker
import com.solsato.lib.ocr.ui.R
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.common.network.NetworkHelper
import com.solsato.lib.ocr.extension.findLocale
import com.solsato.lib.ocr.ui.OCRFactory
import com.solsato.lib.ocr.ui.data.model.Country
import com.solsato.lib.ocr.ui.data.model.OCROption
import com.solsato.lib.ocr.ui.extension.startOcr
import com.solsato.lib.ocr.ui.extension.getOCRTypeWithImage
import com.solsato.lib.ocr.ui.extension.observeOnStarted
import com.solsato.lib.ocr.ui.extension.OcrLaunchOptions
import com.solsato.lib.ui.AuthmeUI
import com.solsato.lib.ui.common.CancelableActivity
import com.solsato.lib.ui.view.ClOcrGroup
import com.solsato.lib.ui.view.ClOcrItemView
import com.solsato.lib.utils.UIOptionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class OCRSelectorActivity : CancelableActivity() {

    private val viewModel: DocumentSelectionViewModel by viewModels()

    /**
     * The first state matches disabled radios (gray) and the second matches enabled ones (primary
     * dark). It is lazy because ContextCompat.getColor needs the activity's context, and the list
     * is first used while item views are built.
     */
    private val colorStateListValue: ColorStateList by lazy {
        val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_enabled))
        val colors = intArrayOf(Color.GRAY, ContextCompat.getColor(this, com.solsato.common.R.color.authme_primary_dark))
        ColorStateList(states, colors)
    }

    /**
     * This is computed on every access, so the list follows OCRFactory.detector at that moment.
     * Both pageIndex and the index returned by the country selector are used as positions in it.
     */
    private val countryList: List<Country>
        get() = if (OCRFactory.detector == null) Country.normal else Country.fraud

    /**
     * Each extra defaults to true when absent. It is read lazily, the first time the continue
     * button's click builds launch options.
     */
    private val needConfirm: Boolean
        by lazy { intent.getBooleanExtra("VALUE_NEED_CONFIRM", true) }
    private val displayResultPage: Boolean
        by lazy { intent.getBooleanExtra("VALUE_DISPLAY_RESULT_PAGE", true) }
    private val resultEditable: Boolean
        by lazy { intent.getBooleanExtra("VALUE_RESULT_EDITABLE", true) }
    /**
     * The extra is read as a plain Parcelable and cast, so a value of any other type becomes null
     * rather than failing.
     */
    private val waterMark: Uri?
        by lazy { intent.getParcelableExtra<Parcelable>("VALUE_WATER_MARK") as? Uri }

    private val isFraudIntroEnable: Boolean by lazy{
        intent.getBooleanExtra(EXTRA_FRAUD_INTRO_ENABLE, true)
    }


    /**
     * These views are found lazily and must not be touched before setContentView in onCreate. The
     * continue button starts disabled the first time it is looked up.
     */
    private val optionsGroup: ClOcrGroup
            by lazy { findViewById(R.id.clocr_group_ocr_selector) }
    private val continueBtn: Button
            by lazy { findViewById<Button>(R.id.btn_ocr_selector_continue).apply { isEnabled = false  } }
    private val txtOcrSelectorStatement: AppCompatTextView
            by lazy { findViewById(R.id.txt_ocr_selector_statement) }
    private val txtSelectedCountry: TextView
            by lazy { findViewById(R.id.txt_ocr_selector_country_item) }

    /**
     * The launcher is registered as a field initializer because the Activity Result API requires
     * registration before the activity reaches STARTED.
     */
    private val countrySelector =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // The returned country code becomes a display name. If the data or the extra is
                // missing, the label keeps its current text.
                result.data?.getStringExtra("selected_country")?.let {
                    countryCode -> countryCode.findLocale().displayCountry }.apply {
                    updateSelectedCountry(this ?: txtSelectedCountry.text.toString())
                }
                // When data is present, getIntExtra falls back to pageIndex, so a missing index
                // counts as "unchanged". For example, with pageIndex 0 and a returned 2, options
                // for countryList[2] are emitted and pageIndex becomes 2. A returned 0 leaves the
                // current list as it is.
                result.data?.getIntExtra("selected_country_index", viewModel.pageIndex).let {
                    index ->
                    if (index != null) {
                        if (index != viewModel.pageIndex) {
                            val options = resources.getOCRTypeWithImage(countryList[index])
                            viewModel.viewModelScope.launch {
                                OptionsEmitter(viewModel, options).emitOptions()
                            }
                        }
                        viewModel.pageIndex = index
                    } else {
                        viewModel.pageIndex = viewModel.pageIndex
                    }
                }
                // This re-applies the button state from the current progress value once the
                // country change has been handled.
                updateContinueBtn(viewModel.progress.value)
            }
        }

    // Shows an offline toast when an error arrives while the network is unavailable.
    class OfflineErrorCollector(private val context: Context): FlowCollector<Throwable?> {
        /**
         * Null values are ignored. An error that arrives while the network is available shows
         * nothing.
         */
        override suspend fun emit(value: Throwable?) {
            value?.let {
                if (!NetworkHelper().isNetworkAvailable(context)) {
                    Toast.makeText(
                        context,
                        context.getString(com.solsato.lib.ui.R.string.sdk_general_error_alert_offline),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Each row's view id is set to its position, so the group's checkedId equals the option's
     * index in the emitted list. Tapping anywhere on the row toggles its radio button.
     */
    private fun createClOcrItemView(option: OCROption, index: Int): ClOcrItemView {
        return ClOcrItemView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            txtTitle.text = option.name
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(option.drawableResId, 0, 0, 0)
            id = index
            rBtnType.buttonTintList = colorStateListValue

            setOnClickListener { rBtnType.isChecked = !rBtnType.isChecked }
        }
    }

    private fun updateSelectedCountry(selectedCountry: String?) {
        txtSelectedCountry.text = selectedCountry
    }

    /**
     * Any non-null progress enables the button, and null disables it.
     */
    private fun updateContinueBtn(index: Int?) {
        continueBtn.isEnabled = index != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ocr_selector)

        UIOptionUtils.setBodyThree(txtOcrSelectorStatement)

        // The tracker is reset before the feature, event and view for this screen are set.
        // Tracking then starts off the main thread.
        AuthmeEventTrackManager.apply{
            reset()
            setCurrentFeature(AuthmeEventTracker.Feature.SelectCardTypeAndCountry)
            setCurrentEvent(AuthmeEventTracker.Event.SelectCardTypeAndCountry)
            setCurrentView(AuthmeEventTracker.View.Select)
        }

        lifecycleScope.launch(Dispatchers.IO) {
            AuthmeEventTrackManager.startTracking()
        }

        // Every emission removes all rows before adding the new ones, so a check made on the
        // previous list disappears along with its views.
        viewModel.optionsRaw.onEach { options ->
            optionsGroup.removeAllViews()
            options.forEachIndexed { index, option ->
                val optionView = createClOcrItemView(option, index)
                optionsGroup.addView(optionView)
            }
        }.launchIn(lifecycleScope)

        viewModel.progress.onEach { index ->
            updateContinueBtn(index)
        }.launchIn(lifecycleScope)

        // The initial list comes from pageIndex, which is held in the view model rather than in
        // the activity.
        val options = resources.getOCRTypeWithImage(countryList[viewModel.pageIndex])
        viewModel.viewModelScope.launch {
            OptionsEmitter(viewModel, options).emitOptions()
        }

        // The checked id, which is the option's index, becomes the progress value that drives the
        // continue button.
        optionsGroup.setOnCheckedChangeListener { group, checkedId ->
            viewModel.progress.value = checkedId
         }

        observeOnStarted {
            viewModel.error.collect(OfflineErrorCollector(this@OCRSelectorActivity))
        }

        txtSelectedCountry.setOnClickListener {
            countrySelector.launch(
                Intent(this, CountrySelectorActivity::class.java))
        }

        // The Confirm action is tracked first. The task then runs in viewModelScope on the IO
        // dispatcher. Its callback uses only the step list, combined with the extras read from the
        // launching intent.
        continueBtn.setOnClickListener {
            AuthmeEventTrackManager.trackAction(AuthmeEventTracker.Action.Confirm)

            with (viewModel) {
                viewModelScope.launch(Dispatchers.IO) {
                    FeatureSelectionTask(viewModel) {scanType, steps ->
                        OcrLaunchOptions.Builder(requestCode)
                            .needConfirm(needConfirm)
                            .displayResultPage(displayResultPage)
                            .resultEditable(resultEditable)
                            .waterMark(waterMark)
                            .isFraudIntroEnable(isFraudIntroEnable)
                            .launcher(cancelResultContract)
                            .ocrStepList(steps)
                            .build().let {
                                AuthmeUI.startOcr(this@OCRSelectorActivity, it)
                            }
                    }.execute()
                }
            }
        }
    }

    companion object {
        /**
         * This is the intent extra key for enabling the fraud intro. Callers that omit it get
         * true.
         */
        const val EXTRA_FRAUD_INTRO_ENABLE = "EXTRA_FRAUD_INTRO_ENABLE"
    }
}
