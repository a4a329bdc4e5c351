/*
 * Runs one NFC document read and hands the outcome back to the calling Activity. start copies the
 * document type and three MRZ fields from a map into Intent extras, and onCreate reads them back
 * through lazy properties. onCreate then registers BouncyCastle, picks a reader factory by type
 * and launches it through AuthmeNFCKit with the launcher registered at construction. The launcher
 * callback turns an OK result into a PluginResult, reshaped and labelled per document type, and
 * passes any other result code through. It then always finishes. Passport reads are refused before
 * launch when any MRZ field is empty.
 */
package com.solsato.lib.nfc.presentation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import com.solsato.lib.collectlog.CollectLogManager
import com.solsato.lib.common.PluginResult
import com.solsato.lib.nfc.NFCFlow.NfcType
import com.solsato.lib.nfc.model.NFCScanResult
import com.solsato.lib.ui.R
import com.solsato.lib.ui.common.AuthmeActivityBase
import com.solsato.lib.ui.utils.LoadingUtils
import com.solsato.nfc.sdk.plugin.jp.resident.JpResidentCardReaderFactory
import com.solsato.nfc.sdk.plugin.jp.resident.data.JpResidentResult
import com.solsato.sdk.nfc.AuthmeNFCKit
import com.solsato.sdk.nfc.data.NfcActivityResult
import com.solsato.sdk.nfc.data.NfcDataResult
import com.solsato.sdk.nfc.plugin.jp.driverlicense.JpDriverLicenseReaderFactory
import com.solsato.sdk.nfc.plugin.jp.driverlicense.data.JpDriverLicenseResult
import com.solsato.sdk.nfc.plugin.jp.driverlicense.data.JpDriverLicenseTemplate
import com.solsato.sdk.nfc.plugin.jp.myna.JpMyNumberCardReaderFactory
import com.solsato.sdk.nfc.plugin.jp.myna.data.JpMyNumberCardResult
import com.solsato.sdk.nfc.plugin.passport.PassportReaderFactory
import com.solsato.sdk.nfc.plugin.passport.model.InputInfo
import com.solsato.sdk.nfc.plugin.passport.model.PassportResult
import com.solsato.sdk.nfc.plugin.passport.model.PassportTemplate
import com.solsato.sdk.nfc.protocol.FactoryReaderProtocol
import com.solsato.sdk.nfc.ui.presentation.DefaultStartActivityForNfcResult
import org.bouncycastle.jce.provider.BouncyCastleProvider
import timber.log.Timber
import java.security.Security
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** NFC Activity  */
internal class NFCScanActivity : AuthmeActivityBase() {
    companion object {
        const val REQUEST_NFC_RESULT = 1001
        /**
         * These keys are used both to read the caller's map in start and to read the Intent extras
         * in the lazy properties, so the two sides must stay in step.
         */
        private const val KEY_NFC_TYPE = "nfcType"
        private const val KEY_DOCUMENT_NUMBER = "documentNumber"
        private const val KEY_BIRTH_DATE = "birthDate"
        private const val KEY_EXPIRY_DATE = "expiryDate"

        @JvmStatic
        fun start(
            activity: Activity,
            map: Map<String, String>,
            requestCode: Int
        ) {
            val intent = Intent(activity, NFCScanActivity::class.java)
            // A key missing from the map puts a null extra, which the lazy getters below turn into
            // their defaults.
            intent.putExtra(KEY_NFC_TYPE, map[KEY_NFC_TYPE])
            intent.putExtra(KEY_DOCUMENT_NUMBER, map[KEY_DOCUMENT_NUMBER])
            intent.putExtra(KEY_BIRTH_DATE, map[KEY_BIRTH_DATE])
            intent.putExtra(KEY_EXPIRY_DATE, map[KEY_EXPIRY_DATE])
            intent.putExtra("request_code", requestCode)

            activity.startActivityForResult(intent, requestCode)
        }
    }

    //// PROPERTIES
    private val nfcType: NfcType by lazy {
        // Matches on NfcType.key, not the enum name; a missing or unknown value such as "foo"
        // finds no entry and falls back to Passport.
        intent.getStringExtra(KEY_NFC_TYPE)?.let { name ->
            NfcType.entries.firstOrNull { it.key == name }
        } ?: NfcType.Passport
    }
    /**
     * Absent extras become "", which onCreate treats as a missing MRZ field for passports.
     */
    private val documentNumber: String by lazy {
        intent.getStringExtra(KEY_DOCUMENT_NUMBER) ?: ""
    }
    private val birthDate: String by lazy {
        intent.getStringExtra(KEY_BIRTH_DATE) ?: ""
    }
    private val expiryDate: String by lazy {
        intent.getStringExtra(KEY_EXPIRY_DATE) ?: ""
    }

    //// VIEWS
    private val loadingView: View by lazy {
        findViewById(R.id.view_loading)
    }

    //// VIEW MODEL
    private val viewModel: NFCScanViewModel by lazy {
        // Built on first use in observe, after the intent is available to resolve nfcType.
        NFCScanViewModel(nfcType)
    }

    //// RESULT HANDLING
    private val launcher =
        registerForActivityResult(DefaultStartActivityForNfcResult()) { result: NfcActivityResult<NfcDataResult>? ->
            result?.let {
                // A null result sets no result code but still reaches finish below.
                when (it.resultCode) {
                    Activity.RESULT_OK -> handleNFCResult(it)
                    else -> setAuthmeResult(it.resultCode)
                }
            }

            finish()
        }

    /**
     * Whitelist of driver licence fields kept in the result; the set is rebuilt on every call.
     */
    private fun isNecessaryItem(key: String): Boolean {
        val filter = setOf(
            JpDriverLicenseTemplate.DataType.YearCode.key,
            JpDriverLicenseTemplate.DataType.Name.key,
            JpDriverLicenseTemplate.DataType.KanaName.key,
            JpDriverLicenseTemplate.DataType.UniformName.key,
            JpDriverLicenseTemplate.DataType.BirthDate.key,
            JpDriverLicenseTemplate.DataType.Address.key,
            JpDriverLicenseTemplate.DataType.IssueDate.key,
            JpDriverLicenseTemplate.DataType.ReferenceNumber.key,
            JpDriverLicenseTemplate.DataType.Color.key,
            JpDriverLicenseTemplate.DataType.ExpiryDate.key,
            JpDriverLicenseTemplate.DataType.Condition1.key,
            JpDriverLicenseTemplate.DataType.IssuingAuthority.key,
            JpDriverLicenseTemplate.DataType.DocumentNumber.key,
            JpDriverLicenseTemplate.DataType.MotorcycleLicenseDate.key,
            JpDriverLicenseTemplate.DataType.HomeAddress.key,
            JpDriverLicenseTemplate.DataType.Photo.key,
        )
        return filter.contains(key)
    }

    private fun handleNFCResult(nfcResult: NfcActivityResult<NfcDataResult>) {
        val data = nfcResult.data
        val result = NFCScanResult(info = data?.info, photoBase64 = data?.photoBitmapBase64)
        // Copied so the edits below leave data.info untouched; null info yields an empty map.
        val rawMap = result.info?.toMutableMap() ?: mutableMapOf()
        // Labels are chosen by the runtime type of data; any other type, or null data, gets an
        // empty label map.
        val labels = when (data) {
            is PassportResult -> {
                // A missing or unparsable date becomes an empty string.
                rawMap[PassportTemplate.DataType.DateOfBirth.key] =
                    this.convertDate(rawMap[PassportTemplate.DataType.DateOfBirth.key]) ?: ""
                // Birth and expiry dates arrive as six digits, e.g. "900115", which
                // SimpleDateFormat's two-digit-year rule turns into "1990-01-15".
                rawMap[PassportTemplate.DataType.DateOfExpiry.key] =
                    this.convertDate(rawMap[PassportTemplate.DataType.DateOfExpiry.key]) ?: ""
                // Issue date arrives with a four-digit year, e.g. "20200401" becomes "2020-04-01".
                rawMap[PassportTemplate.DataType.DateOfIssue.key] =
                    this.convertIssueDate(rawMap[PassportTemplate.DataType.DateOfIssue.key]) ?: ""
                VerifyResultLabels.passportLabels
            }
            is JpMyNumberCardResult -> {
                VerifyResultLabels.jpMyNumberCardLabels
            }
            is JpDriverLicenseResult -> {
                val filteredMap = mutableMapOf<String, String>()

                // Keeps only whitelisted keys with non-empty values, so a listed key holding "" is
                // dropped as well.
                for ((key, value) in rawMap) {
                    if (isNecessaryItem(key) && value.isNullOrEmpty().not()) {
                        filteredMap[key] = value
                    }
                }

                // rawMap is refilled in place because the same map object is packed into the
                // PluginResult below.
                rawMap.clear()
                rawMap.putAll(filteredMap)

                VerifyResultLabels.jpDriverLicenseLabels
            }
            is JpResidentResult -> {
                VerifyResultLabels.jpResidentCardLabels
            }
            else -> emptyMap()
        }

        // AuthmeNFC.castResult reads this PluginResult back from the same extra key; a null photo
        // is sent as "".
        setAuthmeResult(Activity.RESULT_OK,
            Intent().apply {
                putExtra(
                    "VALUE_RESULT_DATA",
                    PluginResult(rawMap, result.photoBase64.orEmpty(), labels)
                )
                putExtra("request_code", requestCode)
            })
    }

    /**
     * Registers BouncyCastle as the highest-priority security provider
     */
    private fun init() {
        // Runs in onCreate before any reader starts. A provider already named BC (the platform's
        // reduced one) is removed first, since insertProviderAt changes nothing for a taken name.
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME)
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }

    /**
     * Set up all necessary observers
     */
    private fun observe() {
        // Only the first value of the pair is used; true shows the loading view and false hides
        // it.
        viewModel.showProgress.observe(this) { pair ->
            val show = pair.first
            loadingView.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Starts NFC reading with the given reader factory and input info
     */
    private fun startNFC(factory: FactoryReaderProtocol, info: Map<String, String>) {
        // The outcome returns through launcher, whose callback builds the result and finishes this
        // screen.
        AuthmeNFCKit.start(
            launcher,
            this@NFCScanActivity,
            factory,
            info,
            0
        )
    }

    private fun convertDateStringToDate(dateString: String): Date {
        // Expects yyyy-MM-dd such as "2030-05-31" in the default locale; a null parse falls back
        // to the current date, and a ParseException is not caught here and reaches onCreate.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return dateFormat.parse(dateString) ?: Date()
    }

    private fun convertDate(input: String?): String? {
        // Null maps to null, which handleNFCResult then stores as "".
        if (input == null) {
            return null
        }

        return try {
            val inputFormat = SimpleDateFormat("yyMMdd", Locale.US)
            val date = inputFormat.parse(input)

            val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            outputFormat.format(date)
        } catch (e: ParseException) {
            // Unparsable input is logged and gives null, so handleNFCResult stores "" instead of
            // failing.
            Timber.e(e)
            null
        }
    }

    private fun convertIssueDate(input: String?): String? {
        if (input == null) {
            return null
        }

        return try {
            val inputFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
            val date = inputFormat.parse(input)

            val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            outputFormat.format(date)
        } catch (e: ParseException) {
            Timber.e(e)
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout comes from the nfc module's R, while strings and view ids come from
        // com.solsato.lib.ui.R.
        setContentView(com.solsato.lib.nfc.R.layout.activity_nfc_passport_scan)
        LoadingUtils.setupLoadingView(loadingView, true)
        init()
        observe()

        // Covers each NfcType entry this screen supports, so every entry either starts a reader or
        // closes the screen.
        when (nfcType) {
            NfcType.Passport -> {
                // Passport reading needs all three MRZ fields. If any is empty, a toast and a log
                // are sent, no reader is started and the screen closes as cancelled.
                if (documentNumber.isEmpty() || birthDate.isEmpty() || expiryDate.isEmpty()) {
                    Toast.makeText(
                        this,
                        getString(R.string.sdk_ocr_jpn_nfcDrvingLicense_scan_scanFail_error),
                        Toast.LENGTH_SHORT,
                    ).show()
                    CollectLogManager.sendLog(
                        msg = "documentNumber or birthDate or expiryDate is empty",
                        stackTrace = "mrz scan error"
                    )
                    setAuthmeResult(Activity.RESULT_CANCELED)
                    finish()
                } else {
                    // The yyyy-MM-dd birth and expiry strings are turned into Date values, which
                    // InputInfo.toMap then passes to the passport reader.
                    startNFC(
                        PassportReaderFactory(),
                        InputInfo(
                            documentNumber = documentNumber,
                            dateOfBirth = convertDateStringToDate(birthDate),
                            dateOfExpiry = convertDateStringToDate(expiryDate),
                        ).toMap()
                    )
                }
            }

            NfcType.JP_DRIVER_LICENSE -> {
                // The Japanese card readers get an empty input map, so no MRZ fields are checked
                // for them.
                startNFC(JpDriverLicenseReaderFactory(), emptyMap())
            }

            NfcType.JP_MY_NUMBER_CARD -> {
                startNFC(JpMyNumberCardReaderFactory(), emptyMap())
            }

            NfcType.JP_RESIDENT_CARD -> {
                startNFC(JpResidentCardReaderFactory(), emptyMap())
            }
        }
    }

    /** Called when the activity will be destroyed */
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
