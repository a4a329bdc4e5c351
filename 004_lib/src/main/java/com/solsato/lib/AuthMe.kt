/*
 * Holds the SDK's process-wide state in a companion object: the application context, client info,
 * access token, connection mode, custom model list and UI theme options. init stores the context
 * that getString and the locale preference write rely on, builds ClientInfo from device data, asks
 * AuthmeEngine.verify whether the configured certificate and token activate the SDK, and applies a
 * locale. Theme data flows from getOption, which asks the option repository for a themeId and, if
 * one exists, hands it to getUiTheme. Both methods fall back to default GetOptionData only when
 * nothing was loaded before. The top-level authmeConfig edits the shared configuration unless its
 * activated flag is set, and authmeConfigReset clears that flag.
 */
package com.solsato.lib

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.solsato.common.data.model.ClientInfo
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.common.integrity.DeviceFingerprint
import com.solsato.common.integrity.DeviceIntegritySignals
import com.solsato.enginelib.engine.AuthmeEngine
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.DeviceType
import com.solsato.lib.common.FrameworkMode
import com.solsato.lib.common.getCurrentLocale
import com.solsato.lib.model.network.GetOptionData
import com.solsato.lib.model.network.GetOptionResponse
import com.solsato.lib.model.network.ModelResponse
import com.solsato.lib.model.network.toGetOptionData
import com.solsato.lib.model.repository.OptionRepositoryImpl
import com.solsato.lib.model.repository.UiThemeOptionRepositoryImpl
import com.solsato.lib.network.RetrofitManager
import com.solsato.lib.repository.CustomerRepository
import com.solsato.lib.repository.PersonalInformationRequest
import org.json.JSONObject
import retrofit2.Retrofit
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets

class AuthMe {
    companion object {
        // Intent extra key under which the AuthMeResult is returned.
        const val VALUE_RESULT_DATA = "VALUE_RESULT_DATA"

        /**
         * Stays null until init runs. While null, getString returns "" and setLocale skips the
         * preference write.
         */
        @SuppressLint("StaticFieldLeak")
        var context: Context? = null
            private set

        /**
         * Shared by init (certificate, token, locale), getOption (deviceType), isFullFrameEnabled
         * and getShowStatement, and changed through authmeConfig.
         */
        internal val configuration = AuthMeConfiguration()
        internal var connectionMode: FrameworkMode = FrameworkModes.OnlineMode
        private var customModelList = emptyList<ModelResponse>()

        /**
         * Reading this before init throws UninitializedPropertyAccessException.
         */
        lateinit var clientInfo: ClientInfo
            private set
        var deviceType: DeviceType = DeviceType.None

        /**
         * Only refreshToken writes this, and it always passes the value through replaceToken
         * first.
         */
        internal var accessToken: String? = null
            private set

        /**
         * Becomes true on the first init. Later init calls still redo the context, client info,
         * activation and locale, because the check comes after those steps.
         */
        var isInitialized = false
            private set
        /**
         * Holds the result of the most recent verify call in init. It is separate from
         * configuration.activated, which is what authmeConfig checks.
         */
        var activated = false
            private set
        var customParameters: String? = null
        
        // UI Theme configuration
        var uiOption: GetOptionData = GetOptionResponse().toGetOptionData()
        /**
         * Remains null until getOption or getUiTheme assigns it. Every path that sets uiOption
         * also sets this field to the same object.
         */
        var generateUiOption: GetOptionData? = null
        /**
         * Also serves as the "something was loaded" marker. When it is non-null, the failure paths
         * keep the current options instead of resetting them to defaults.
         */
        var originalUiOptionResponse: GetOptionResponse? = null  // 保存原始服务器响应

        const val version = 20210603

        /**
         * Created on first use, through api, observeValidToken or clearAccessTokenError.
         */
        private val retrofitManager by lazy {
            RetrofitManager()
        }

        /**
         * Built from api the first time logAgreement runs.
         */
        private val customerRepository by lazy {
            CustomerRepository(api)
        }

        /**
         * The prefix check ignores case, so "bearer abc" is returned unchanged and "abc" becomes
         * "Bearer abc".
         */
        private fun replaceToken(token: String): String {
            if (token.startsWith("Bearer", true)) {
                return token
            }
            return "Bearer $token"
        }

        // 诊断用：解析 activate token 中的实际时间戳（base64 解码 payload，无需 SDK 私钥）
        private fun describeActivateTokenValidity(token: String): String {
            // Reads the JWT payload only to build a log message. The signature is not checked
            // here.
            return try {
                if (token.isBlank()) return "Activate token is empty."
                val parts = token.trim().split(".")
                if (parts.size < 2) return "Activate token is not a JWT."
                // Converts the base64url alphabet to the standard one before decoding.
                val payload = parts[1].replace('-', '+').replace('_', '/')
                // Restores the stripped padding. For example, a payload of length 10 gives (4 - 2)
                // % 4 = 2, so "==" is appended, while length 12 gives 0.
                val pad = (4 - payload.length % 4) % 4
                val padded = payload + "=".repeat(pad)
                val json = JSONObject(String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8))
                // exp and nbf are read as epoch seconds and multiplied by 1000 when turned into
                // Date values.
                val exp = if (json.has("exp")) json.getLong("exp") else null
                val nbf = if (json.has("nbf")) json.getLong("nbf") else null
                val nowSec = System.currentTimeMillis() / 1000
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                when {
                    // Expiry is checked before nbf. If neither claim is present, the "valid"
                    // message is returned without an expiry date.
                    exp != null && nowSec > exp -> "Activate token EXPIRED at ${fmt.format(Date(exp * 1000))}, renew the activation JWT."
                    nbf != null && nowSec < nbf -> "Activate token not valid before ${fmt.format(Date(nbf * 1000))}."
                    else -> "Activate token time window is valid" +
                        (if (exp != null) " (expires ${fmt.format(Date(exp * 1000))})" else "") +
                        ", check certificate/token pairing."
                }
            } catch (e: Exception) {
                "Failed to parse activate token: ${e.message}"
            }
        }

        val localeProvider: Locale get() = configuration.locale
        internal fun getString(@StringRes stringID: Int): String {
            context?.getString(stringID)?.let {
                return it
            }
            return ""

        }

        @JvmStatic
        fun getAuthMeResult(intent: Intent?) : AuthMeResult? {
            val resultData = intent?.getParcelableExtra<AuthMeResult>(VALUE_RESULT_DATA)
            // Returns null when the intent is null or has no AuthMeResult under VALUE_RESULT_DATA.
            return if(resultData is AuthMeResult) resultData else null
        }

        @JvmStatic
        fun refreshToken(token: String) {
            accessToken = replaceToken(token)
        }

        @JvmStatic
        fun assignMode(mode: FrameworkMode) {
            connectionMode = mode
        }

        @JvmStatic
        fun setCustomModelList(list: List<ModelResponse>) {
            customModelList = list
        }

        fun getCustomModelList() : List<ModelResponse> {
            return customModelList
        }

        /**
         * Init AuthMe Engine with provided config
         *
         * @param context the calling Context
         */
        @JvmStatic
        fun init(context: Context) {
            this.context = context
            // The last argument merges the integrity signals and the device fingerprint with +.
            clientInfo = ClientInfo(
                "2.8.9", "android", "Android ${Build.VERSION.RELEASE}", "${Build.MODEL}-${Build.MANUFACTURER}",
                DeviceIntegritySignals.collect(context) + DeviceFingerprint.collect(context)
            )


            // Verification runs on every init call, not only the first, and the failure is logged
            // together with the token's decoded time window.
            activated = AuthmeEngine.verify(configuration.activateCertificate, configuration.activateToken)
            if(!activated) {
                Log.e("AuthMeInit", "AuthmeEngine.verify failed, SDK not activated. ${describeActivateTokenValidity(configuration.activateToken)}")
            }
            val currentLocale = context.getCurrentLocale()
            // Prefers the context's locale and falls back to configuration.locale when
            // getCurrentLocale yields null.
            setLocale(currentLocale ?: localeProvider)

            if (isInitialized) {
                return
            }

            isInitialized = true
        }

        /**
         * Fetch UI theme options from server
         *
         * Strategy:
         * - 如果成功获取配置 → 使用远程配置
         */
        @JvmStatic
        suspend fun getOption() {
            try {
                // 如果已经确认无自定义主题，直接返回（这是成功状态）
                if (confirmedNoCustomTheme) {
                    return
                }

                // Uses configuration.deviceType, not the companion's own deviceType field.
                val repository = OptionRepositoryImpl()
                val currentDevice = configuration.deviceType
                val result = repository.getOption(deviceType = currentDevice)

                // 首先检查 themeId 是否存在
                if (result?.themeId.isNullOrBlank()) {
                    // 确认无自定义主题（这是成功状态）
                    confirmedNoCustomTheme = true
                    Timber.d("[AuthMe.getOption] ✅ Confirmed: User has no custom UI theme, using default values")
                    
                    // 即使无自定义主题，也需要初始化默认配置
                    // 确保 uiOption 和 generateUiOption 已设置
                    if (originalUiOptionResponse == null) {
                        val defaultConfig = GetOptionResponse().toGetOptionData()
                        Timber.d("[AuthMe.getOption] 📦 Initializing default config: isFraudAnimationLoadingPageEnabled=${defaultConfig.isFraudAnimationLoadingPageEnabled}")
                        uiOption = defaultConfig
                        generateUiOption = defaultConfig
                        originalUiOptionResponse = GetOptionResponse()
                    }
                    return
                }
                
                // 如果 themeId 存在，继续获取配置详情
                // 当可以获取到 UI theme 时，完全以 UI theme 返回的数据为主
                getUiTheme(result?.themeId ?: "")
            } catch (e: Exception) {
                // getUiTheme catches its own exceptions, so this handler covers failures from the
                // option repository call and the default setup above.
                Timber.e(e, "❌ Failed to load UI theme config")
                // 获取失败时，如果已有之前的配置则保持，否则重新初始化默认值
                if (originalUiOptionResponse != null) {
                    Timber.w("⚠️ Using previously loaded config as fallback")
                } else {
                    Timber.w("⚠️ No fallback config available, initializing with default")
                    // Setting the flag here means later getOption calls return at once instead of
                    // retrying.
                    confirmedNoCustomTheme = true

                    val defaultConfig = GetOptionResponse().toGetOptionData()
                    uiOption = defaultConfig
                    generateUiOption = defaultConfig
                    originalUiOptionResponse = GetOptionResponse()  // 初始化原始响应
                }
            }
        }
        
        /**
         * 标记是否已确认无自定义主题（成功状态）
         */
        @JvmStatic
        var confirmedNoCustomTheme = false
            private set
        
        /**
         * Get UI theme configuration for a specific themeId
         *
         * @param themeId The specific theme ID to fetch configuration for
         */
        @JvmStatic
        suspend fun getUiTheme(themeId: String = "") {
            try {
                val repository = UiThemeOptionRepositoryImpl()
                val result = repository.getUiTheme(themeId)
                
                if (result != null) {
                    // 保存原始服务器响应
                    originalUiOptionResponse = result
                    // A non-null result replaces all three theme fields, and generateUiOption
                    // shares the same object as uiOption.
                    uiOption = result.toGetOptionData()
                    generateUiOption = uiOption
                } else {
                    Timber.w("⚠️ Server returned null response for UI theme config")
                    // 获取失败时，如果已有之前的配置则保持，否则重新初始化
                    if (originalUiOptionResponse != null) {
                        Timber.w("   ↻ Keeping previous config as fallback")
                    } else {
                        Timber.w("   ⚠️ No previous config available, initializing with default")
                        val defaultConfig = GetOptionResponse().toGetOptionData()
                        uiOption = defaultConfig
                        generateUiOption = defaultConfig
                        originalUiOptionResponse = GetOptionResponse()
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "❌ Exception when fetching UI theme config from server")
                // 获取失败时，如果已有之前的配置则保持，否则重新初始化
                if (originalUiOptionResponse != null) {
                    Timber.w("   ↻ Keeping previous config as fallback")
                } else {
                    Timber.e("   ⚠️ No previous config available, initializing with default")
                    val defaultConfig = GetOptionResponse().toGetOptionData()
                    uiOption = defaultConfig
                    generateUiOption = defaultConfig
                    originalUiOptionResponse = GetOptionResponse()
                }
            }
        }
        

        @JvmStatic
        fun isFullFrameEnabled() : Boolean {
            return configuration.isUploadFullFrameEnabled
        }

        @JvmStatic
        fun logAgreement(request: PersonalInformationRequest) : Boolean {
            // The first call here constructs the customer repository and, through api, the
            // Retrofit manager.
            return customerRepository.personalInformation(request)
        }

        @JvmStatic
        fun observeValidToken(activity: AppCompatActivity, observe: Observer<Boolean>) {
            // The observer is tied to the activity's lifecycle and receives the manager's
            // access-token error state.
            retrofitManager.onAccessTokenError.observe(activity, observe)
        }

        @JvmStatic
        fun clearAccessTokenError() {
            retrofitManager.clearAccessTokenError()
        }

        fun getShowStatement() : Boolean {
            return configuration.showStatement
        }

        @JvmStatic
        fun setLocale(locale: Locale) {
            // The event tracker and configuration are updated even when there is no context. Only
            // persistence needs the context.
            AuthmeEventTrackManager.updateLanguage(locale)
            configuration.locale = locale
            val sharedPref = this.context?.getSharedPreferences("AuthmeLocaleSettings", Context.MODE_PRIVATE)
                ?: return
            with (sharedPref.edit()) {
                // Stores language, country and variant as separate strings in the
                // "AuthmeLocaleSettings" preferences.
                putString("language", locale.language)
                putString("country", locale.country)
                putString("variant", locale.variant)
                commit()
                apply()
            }
        }


        val api: Retrofit get(){
            // Each read returns retrofitManager.apiService, which also triggers the lazy creation
            // of retrofitManager.
            return retrofitManager.apiService
        }
    }
}

/**
 * DSL Configure: 函数作用域使用 [AuthMe.configuration]
 */
fun authmeConfig(config: AuthMeConfiguration.() -> Unit) {
    // Checks configuration.activated, not AuthMe.activated, so changes are ignored only while that
    // configuration flag is set.
    if (AuthMe.configuration.activated) {
        Timber.w("Please configure Acme SDK before it has been initialized. otherwise this action will take no effect.")
        return
    }
    // Runs the lambda with the shared configuration as its receiver, then calls configSet on it.
    AuthMe.configuration.apply(config).configSet()
}

fun authmeConfigReset() {
    // Clearing this flag lets the next authmeConfig call take effect again.
    AuthMe.configuration.activated = false
}
