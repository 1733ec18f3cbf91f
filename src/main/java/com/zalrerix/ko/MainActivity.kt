/*
 * Bridges a Flutter method channel to the phone-number authentication SDK so that Dart code can
 * initialise the SDK, pre-fetch a number and run a one-click login. configureFlutterEngine
 * registers the channel handler and creates one PhoneNumberAuthHelper bound to a shared
 * TokenResultListener. initializeNumberAuth must run before the other calls: it sets the secret
 * and stores a scene code that getPhoneMask and performLogin later pass to the helper through
 * reflection. performLogin does not answer Flutter directly. It parks the reply in
 * pendingLoginResult, and the listener later completes it with a map holding success, phoneNumber,
 * accessToken and error, then closes the authorisation page.
 */
package com.zalrerix.ko

import android.util.Log
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * 主Activity
 * 处理阿里云验证SDK的初始化和一键登录
 */
class MainActivity: FlutterActivity() {
    /**
     * Must match the channel name used on the Dart side, or calls never arrive here.
     */
    private val CHANNEL_NAME = "com.nofapr/ali_auth"
    /**
     * Shared by the token listener and all three handlers; it stays null if creation in
     * configureFlutterEngine throws, and getPhoneMask and performLogin then report
     * SDK_NOT_INITIALIZED.
     */
    private var phoneNumberAuthHelper: PhoneNumberAuthHelper? = null
    /**
     * Holds the reply for the one login still waiting for a token. performLogin sets it, and the
     * listener callbacks or a synchronous getLoginToken failure clear it after answering. A
     * Flutter Result may be answered only once, so every path that replies also nulls this field.
     */
    private var pendingLoginResult: MethodChannel.Result? = null
    /**
     * Written by initializeNumberAuth whenever a non-empty value arrives, and by performLogin only
     * after setSceneCode has been invoked through reflection without error.
     */
    private var sceneCode: String? = null  // 保存SceneCode，用于重新设置
    /**
     * Kept so onDestroy can detach the handler from the same channel.
     */
    private var methodChannel: MethodChannel? = null
    
    /**
     * The handler is registered before the helper is created. A call that arrives while creation
     * fails still gets an answer, because each handler checks for a null helper or creates one.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // 创建MethodChannel与Flutter通信
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        // Each branch answers the Result exactly once, either synchronously or later from an SDK
        // callback, so no Dart future is left hanging.
        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "initialize" -> {
                    // Arguments that are not a map become null, and initializeNumberAuth then
                    // replies INVALID_ARGUMENT.
                    initializeNumberAuth(call.arguments as? Map<*, *>, result)
                }
                "login" -> {
                    performLogin(call, result)
                }
                "getPhoneMask" -> {
                    getPhoneMask(result)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
        
        // 在配置Flutter引擎时就创建PhoneNumberAuthHelper实例
        try {
            // 创建一个通用的TokenResultListener，用于处理所有Token回调
            val tokenListener = object : TokenResultListener {
                // Sorts each callback into one of three cases. A JSON object whose code is 600001
                // is ignored, and the pending reply is kept. A JSON object with a non-empty token
                // field forwards only that field. Anything else is forwarded whole, including
                // null. For example, a callback carrying a JSON object with token "abc" and any
                // other code sends "abc" to processTokenResult.
                override fun onTokenSuccess(token: String?) {
                    Log.d("AliAuth", "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Log.d("AliAuth", "✅ TokenResultListener.onTokenSuccess 回调触发")
                    Log.d("AliAuth", "Token是否为null: ${token == null}")
                    if (token != null) {
                        Log.d("AliAuth", "Token长度: ${token.length}")
                        
                        // 检查Token是否是JSON格式（可能是授权页弹出的确认信息）
                        try {
                            // JSONObject throws on text that is not a JSON object, so a plain
                            // token string goes to the catch below and falls through to the raw
                            // path.
                            val json = JSONObject(token)
                            val code = json.optString("code", "")
                            Log.d("AliAuth", "检测到JSON格式的响应，code: $code, msg: ${json.optString("msg", "")}")
                            
                            // 如果code是600001，说明这是授权页弹出的确认信息，不是真正的token
                            if (code == "600001") {
                                // Returning here leaves pendingLoginResult set, so a later
                                // callback for the same login can still answer the waiting Dart
                                // call.
                                Log.w("AliAuth", "⚠️ 这是授权页弹出的确认信息（code: 600001），不是真正的token")
                                Log.w("AliAuth", "⚠️ 需要等待用户点击'一键登录'按钮后才会返回真正的token")
                                Log.w("AliAuth", "⚠️ 暂时不返回结果给Flutter，等待用户操作")
                                // 不返回结果，等待真正的token回调
                                return
                            }
                            
                            // 如果JSON中包含token字段，提取真正的token
                            val jsonToken = json.optString("token", "")
                            // An empty or missing token field falls through, so the full JSON text
                            // is forwarded as the token.
                            if (jsonToken.isNotEmpty()) {
                                Log.d("AliAuth", "从JSON中提取到真正的token，长度: ${jsonToken.length}")
                                processTokenResult(jsonToken)
                                return
                            }
                        } catch (e: Exception) {
                            Log.d("AliAuth", "Token不是JSON格式，可能是直接的token字符串")
                        }
                    }
                    
                    // 这是真正的登录token回调（用户点击了"一键登录"按钮后）
                    Log.d("AliAuth", "⚠️ 这是正式登录的Token（用户已点击'一键登录'按钮）")
                    // Reached for a null token, for text that is not a JSON object, or for JSON
                    // without a usable token field. In each of these cases the whole value is
                    // forwarded unchanged.
                    Log.d("AliAuth", "⚠️ 这个Token可以用于GetMobile接口")
                    
                    // 处理Token结果
                    processTokenResult(token)
                    Log.d("AliAuth", "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                }
                
                // Answers the pending login with a success map for a non-empty token, or with a
                // failure map for a null or empty one. It closes the authorisation page in both
                // cases, then clears the pending reply. When nothing is pending it only logs, so
                // stray callbacks are harmless.
                private fun processTokenResult(token: String?) {
                    Log.d("AliAuth", "pendingLoginResult是否为null: ${pendingLoginResult == null}")
                    pendingLoginResult?.let { result ->
                        if (token != null && token.isNotEmpty()) {
                            Log.d("AliAuth", "准备返回成功结果给Flutter")
                            // 登录成功，返回Token给Flutter
                            Log.d("AliAuth", "返回结果Map: success=true, accessToken长度=${token.length}")
                            // Failures are also sent through result.success, so Dart tells the
                            // outcomes apart by the success key; phoneNumber is always null here.
                            result.success(mapOf(
                                "success" to true,
                                "phoneNumber" to null,
                                "accessToken" to token,
                                "error" to null
                            ))
                            Log.d("AliAuth", "✅ 已成功返回正式登录Token给Flutter")
                            
                            // 关闭授权页面
                            try {
                                // Wrapped in its own try so that a failure while closing the page
                                // cannot skip clearing pendingLoginResult below.
                                phoneNumberAuthHelper?.quitLoginPage()
                                Log.d("AliAuth", "✅ 已调用quitLoginPage()关闭授权页面")
                            } catch (e: Exception) {
                                Log.e("AliAuth", "关闭授权页面失败: ${e.message}", e)
                            }
                        } else {
                            Log.e("AliAuth", "Token为空，返回失败结果")
                            result.success(mapOf(
                                "success" to false,
                                "phoneNumber" to null,
                                "accessToken" to null,
                                "error" to "Token为空"
                            ))
                            
                            // 即使失败也关闭授权页面
                            try {
                                phoneNumberAuthHelper?.quitLoginPage()
                                Log.d("AliAuth", "✅ 已调用quitLoginPage()关闭授权页面（token为空的情况）")
                            } catch (e: Exception) {
                                Log.e("AliAuth", "关闭授权页面失败: ${e.message}", e)
                            }
                        }
                        // Clearing after the reply means a later duplicate callback finds null and
                        // only logs, instead of answering the same Result twice.
                        pendingLoginResult = null
                    } ?: run {
                        Log.w("AliAuth", "⚠️ pendingLoginResult为null，无法返回结果给Flutter")
                        Log.w("AliAuth", "⚠️ 这可能是因为预取号的Token被误用了")
                    }
                }
                
                // Reports the SDK error string, or a default message when it is null, through the
                // same map shape as success. It then closes the authorisation page.
                override fun onTokenFailed(error: String?) {
                    Log.e("AliAuth", "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Log.e("AliAuth", "❌ TokenResultListener.onTokenFailed 回调触发")
                    Log.e("AliAuth", "错误信息: $error")
                    Log.e("AliAuth", "pendingLoginResult是否为null: ${pendingLoginResult == null}")
                    pendingLoginResult?.let { result ->
                        result.success(mapOf(
                            "success" to false,
                            "phoneNumber" to null,
                            "accessToken" to null,
                            "error" to (error ?: "登录失败")
                        ))
                        // Cleared right after answering, so any later token callback for this
                        // login takes the null branch.
                        pendingLoginResult = null
                        Log.e("AliAuth", "已返回错误结果给Flutter")
                        
                        // 登录失败也关闭授权页面
                        try {
                            phoneNumberAuthHelper?.quitLoginPage()
                            Log.d("AliAuth", "✅ 已调用quitLoginPage()关闭授权页面（登录失败的情况）")
                        } catch (e: Exception) {
                            Log.e("AliAuth", "关闭授权页面失败: ${e.message}", e)
                        }
                    } ?: run {
                        Log.w("AliAuth", "⚠️ pendingLoginResult为null，无法返回错误给Flutter")
                    }
                    Log.e("AliAuth", "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                }
            }
            
            // 创建并保存PhoneNumberAuthHelper实例
            phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(
                applicationContext,
                tokenListener
            )
            Log.d("AliAuth", "PhoneNumberAuthHelper实例创建成功")
        } catch (e: Exception) {
            // A failure here is only logged. The helper stays null until initializeNumberAuth
            // creates one.
            Log.e("AliAuth", "PhoneNumberAuthHelper实例创建失败: ${e.message}", e)
        }
    }
    
    /**
     * 初始化号码认证SDK
     * 
     * 只使用方案密钥（secretInfo），不使用 AppKey 和 AppSecret。
     */
    private fun initializeNumberAuth(arguments: Map<*, *>?, result: MethodChannel.Result) {
        // Validates secretInfo and makes sure a helper exists. It then passes the trimmed secret
        // to setAuthSDKInfo, stores any scene code and tries to apply it. The reply is true on
        // success, INVALID_ARGUMENT for a missing secret, SET_SECRET_FAILED if setting the secret
        // throws, and INIT_FAILED for any other exception.
        try {
            val secretInfo = arguments?.get("secretInfo") as? String
            
            // Only null and "" are rejected; a value that is only whitespace passes this check and
            // is trimmed before use.
            if (secretInfo.isNullOrEmpty()) {
                result.error("INVALID_ARGUMENT", "方案密钥（secretInfo）不能为空", null)
                return
            }
            
            Log.d("AliAuth", "开始初始化SDK，设置方案密钥")
            // The isNullOrEmpty check smart-casts secretInfo to non-null here, and only its length
            // is logged, never its content.
            Log.d("AliAuth", "方案密钥长度: ${secretInfo.length}")
            Log.d("AliAuth", "应用包名: ${applicationContext.packageName}")
            Log.d("AliAuth", "注意：只使用方案密钥（secretInfo），不使用 AppKey 和 AppSecret")
            
            // 如果Helper还没初始化，先创建
            if (phoneNumberAuthHelper == null) {
                // This listener's callbacks do nothing; only the listener built in
                // configureFlutterEngine answers pendingLoginResult.
                val tokenListener = object : TokenResultListener {
                    override fun onTokenSuccess(token: String?) {
                    }
                    override fun onTokenFailed(error: String?) {
                    }
                }
                phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(
                    applicationContext,
                    tokenListener
                )
            }
            
            // 读取传入的SceneCode
            val sceneCodeValue = arguments?.get("sceneCode") as? String
            
            // 设置方案密钥
            try {
                // 清理secretInfo：去除首尾空格和换行符
                val cleanedSecretInfo = secretInfo.trim()
                Log.d("AliAuth", "准备设置SDK密钥，清理后的密钥长度: ${cleanedSecretInfo.length}")
                Log.d("AliAuth", "密钥格式检查: 是否以=结尾（Base64填充）: ${cleanedSecretInfo.endsWith("=")}")
                
                // Any exception thrown here is turned into SET_SECRET_FAILED by the enclosing
                // catch.
                phoneNumberAuthHelper?.setAuthSDKInfo(cleanedSecretInfo)
                Log.d("AliAuth", "SDK密钥设置成功（使用方案密钥 secretInfo）")
                
                // 如果提供了SceneCode，尝试设置（某些版本的SDK可能支持）
                if (sceneCodeValue != null && sceneCodeValue.isNotEmpty()) {
                    // The field is saved before the reflection attempt, so getPhoneMask and
                    // performLogin still see the value even when setSceneCode cannot be invoked.
                    sceneCode = sceneCodeValue
                    Log.d("AliAuth", "准备设置SceneCode: $sceneCodeValue")
                    
                    // 尝试通过反射设置SceneCode（如果SDK支持）
                    try {
                        val helperClass = phoneNumberAuthHelper?.javaClass
                        // Class.getMethod throws NoSuchMethodException when the method is absent,
                        // so an SDK without setSceneCode lands in the catch below rather than in
                        // the else branch.
                        val setSceneCodeMethod = helperClass?.getMethod("setSceneCode", String::class.java)
                        if (setSceneCodeMethod != null) {
                            setSceneCodeMethod.invoke(phoneNumberAuthHelper, sceneCodeValue)
                            Log.d("AliAuth", "✅ 通过setSceneCode方法设置SceneCode成功: $sceneCodeValue")
                        } else {
                            Log.w("AliAuth", "⚠️ SDK不支持setSceneCode方法（这是正常的，某些版本不支持）")
                            Log.d("AliAuth", "SceneCode已保存到成员变量: $sceneCodeValue，将在调用getLoginToken时使用")
                            Log.d("AliAuth", "注意：SceneCode可能已经包含在secretInfo（方案密钥）中")
                        }
                    } catch (e: Exception) {
                        Log.w("AliAuth", "⚠️ 设置SceneCode失败（这是正常的，某些SDK版本不支持）: ${e.message}")
                        Log.d("AliAuth", "SceneCode已保存到成员变量: $sceneCodeValue，将在调用getLoginToken时使用")
                        Log.d("AliAuth", "注意：SceneCode可能已经包含在secretInfo（方案密钥）中")
                    }
                } else {
                    // A missing scene code does not fail initialisation; performLogin rejects the
                    // login later unless the call itself supplies one.
                    Log.w("AliAuth", "SceneCode为空，可能导致登录失败")
                }
            } catch (e: Exception) {
                Log.e("AliAuth", "设置SDK密钥失败: ${e.message}", e)
                result.error("SET_SECRET_FAILED", "设置SDK密钥失败: ${e.message}", null)
                return
            }
            
            Log.d("AliAuth", "SDK初始化完成")
            // Success is reported even when the scene code could not be applied, because that case
            // is only logged.
            result.success(true)
        } catch (e: Exception) {
            Log.e("AliAuth", "初始化SDK失败: ${e.message}", e)
            result.error("INIT_FAILED", "SDK初始化失败: ${e.message}", null)
        }
    }
    
    /**
     * 获取手机号掩码（通过accelerateLoginPage预取号）
     */
    private fun getPhoneMask(result: MethodChannel.Result) {
        // Requires a helper and re-applies the saved scene code. It then starts a pre-fetch with
        // accelerateLoginPage and a 5000 ms timeout. The reply is sent from the
        // PreLoginResultListener callback, independently of pendingLoginResult.
        try {
            if (phoneNumberAuthHelper == null) {
                result.error("SDK_NOT_INITIALIZED", "SDK未初始化", null)
                return
            }
            
            Log.d("AliAuth", "开始预取号，获取手机号掩码")
            
            // 确保SceneCode已设置
            val currentSceneCode = sceneCode
            Log.d("AliAuth", "当前保存的SceneCode: ${currentSceneCode ?: "null"}")
            if (currentSceneCode != null && currentSceneCode.isNotEmpty()) {
                try {
                    val helperClass = phoneNumberAuthHelper?.javaClass
                    val setSceneCodeMethod = helperClass?.getMethod("setSceneCode", String::class.java)
                    if (setSceneCodeMethod != null) {
                        // Uses the field sceneCode, which holds the same value as currentSceneCode
                        // at this point.
                        setSceneCodeMethod.invoke(phoneNumberAuthHelper, sceneCode)
                        Log.d("AliAuth", "✅ 在预取号前重新设置SceneCode成功: ${sceneCode}")
                    } else {
                        Log.w("AliAuth", "⚠️ SDK不支持setSceneCode方法，SceneCode可能已包含在secretInfo中")
                    }
                } catch (e: Exception) {
                    Log.w("AliAuth", "⚠️ 在预取号前设置SceneCode失败: ${e.message}，SceneCode可能已包含在secretInfo中")
                }
            } else {
                Log.w("AliAuth", "⚠️ SceneCode为空，可能导致预取号失败")
            }
            
            // 使用预取号来获取手机号掩码
            phoneNumberAuthHelper?.accelerateLoginPage(5000, object : PreLoginResultListener {
                override fun onTokenSuccess(vendor: String?) {
                    Log.d("AliAuth", "预取号成功: $vendor")
                    // No masked number is returned here; the map carries only a message and the
                    // vendor string.
                    result.success(mapOf(
                        "success" to true,
                        "message" to "预取号成功，手机号掩码将在登录时返回",
                        "vendor" to vendor
                    ))
                }
                
                override fun onTokenFailed(vendor: String?, error: String?) {
                    Log.e("AliAuth", "预取号失败: $vendor, $error")
                    // The vendor value is passed as the error details, so Dart can read it from
                    // the PlatformException.
                    result.error("PRELOGIN_FAILED", error ?: "预取号失败", vendor)
                }
            })
        } catch (e: Exception) {
            Log.e("AliAuth", "获取手机号掩码异常: ${e.message}", e)
            result.error("EXCEPTION", "获取手机号掩码异常: ${e.message}", null)
        }
    }
    
    /**
     * 执行一键登录
     */
    private fun performLogin(call: MethodCall, result: MethodChannel.Result) {
        // Works in a fixed order: check the helper, resolve the scene code, reject an empty one,
        // supersede any older pending login, store this reply, apply the scene code, then call
        // getLoginToken. The token arrives later through the shared listener.
        try {
            if (phoneNumberAuthHelper == null) {
                result.error("SDK_NOT_INITIALIZED", "SDK未初始化", null)
                return
            }
            
            // 获取传入的SceneCode，如果没有则使用保存的
            val actualSceneCode = call.argument<String>("sceneCode") ?: sceneCode
            
            Log.d("AliAuth", "开始执行一键登录")
            Log.d("AliAuth", "调用时传入的SceneCode: ${call.argument<String>("sceneCode") ?: "null"}")
            Log.d("AliAuth", "初始化时保存的SceneCode: ${sceneCode ?: "null"}")
            // The argument from the call wins over the saved value. For example, with no argument
            // and a saved "S1" the login uses "S1"; with an argument "S2" it uses "S2", and the
            // saved field becomes "S2" only if the reflective call succeeds.
            Log.d("AliAuth", "最终使用的SceneCode: ${actualSceneCode ?: "null"}")
            Log.d("AliAuth", "应用包名: ${applicationContext.packageName}")
            
            // 检查SceneCode是否为空
            if (actualSceneCode.isNullOrEmpty()) {
                Log.e("AliAuth", "SceneCode为空，这是必填项！")
                // Rejected before pendingLoginResult is touched, so an earlier login that is still
                // waiting keeps its reply.
                result.success(mapOf(
                    "success" to false,
                    "phoneNumber" to null,
                    "accessToken" to null,
                    "error" to "SceneCode不能为空，必须与控制台配置一致"
                ))
                return
            }
            
            // A login still waiting for its token is answered as failed before its reply is replaced,
            // so its Dart future completes.
            pendingLoginResult?.success(mapOf(
                "success" to false,
                "phoneNumber" to null,
                "accessToken" to null,
                "error" to "登录已被新的登录请求取代"
            ))
            // 保存result，等待TokenResultListener回调
            pendingLoginResult = result
            
            // 如果SceneCode与初始化时保存的不同，尝试重新设置
            if (actualSceneCode.isNotEmpty() && actualSceneCode != sceneCode) {
                // actualSceneCode is smart-cast to non-null here, because the isNullOrEmpty check
                // above returned for null.
                Log.d("AliAuth", "检测到SceneCode变化，尝试重新设置SceneCode: $actualSceneCode")
                try {
                    val helperClass = phoneNumberAuthHelper?.javaClass
                    val setSceneCodeMethod = helperClass?.getMethod("setSceneCode", String::class.java)
                    if (setSceneCodeMethod != null) {
                        setSceneCodeMethod.invoke(phoneNumberAuthHelper, actualSceneCode)
                        sceneCode = actualSceneCode
                        Log.d("AliAuth", "重新设置SceneCode成功: $actualSceneCode")
                    } else {
                        Log.w("AliAuth", "SDK不支持setSceneCode方法，使用初始化时设置的SceneCode")
                    }
                } catch (e: Exception) {
                    Log.w("AliAuth", "重新设置SceneCode失败: ${e.message}，使用初始化时设置的SceneCode")
                }
            }
            
            // 在调用getLoginToken之前，尝试设置SceneCode（如果提供了且SDK支持）
            if (actualSceneCode.isNotEmpty()) {
                // This runs whether or not the block above ran; reflection failures are only
                // logged and the login continues.
                try {
                    val helperClass = phoneNumberAuthHelper?.javaClass
                    val setSceneCodeMethod = helperClass?.getMethod("setSceneCode", String::class.java)
                    if (setSceneCodeMethod != null) {
                        setSceneCodeMethod.invoke(phoneNumberAuthHelper, actualSceneCode)
                        sceneCode = actualSceneCode
                        Log.d("AliAuth", "✅ 在调用getLoginToken前设置SceneCode成功: $actualSceneCode")
                    } else {
                        Log.w("AliAuth", "⚠️ SDK不支持setSceneCode方法，SceneCode可能已包含在secretInfo中")
                    }
                } catch (e: Exception) {
                    Log.w("AliAuth", "⚠️ 在调用getLoginToken前设置SceneCode失败: ${e.message}，SceneCode可能已包含在secretInfo中")
                }
            }
            
            Log.d("AliAuth", "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Log.d("AliAuth", "准备调用getLoginToken")
            Log.d("AliAuth", "phoneNumberAuthHelper是否为null: ${phoneNumberAuthHelper == null}")
            Log.d("AliAuth", "超时时间: 5000ms")
            Log.d("AliAuth", "使用的SceneCode: ${sceneCode ?: "未设置（可能使用默认值）"}")
            Log.d("AliAuth", "pendingLoginResult是否已保存: ${pendingLoginResult != null}")
            
            // The activity is passed as the context for the authorisation page. The token or error
            // is delivered to the TokenResultListener, not returned here.
            try {
                // Token回调会通过TokenResultListener返回
                phoneNumberAuthHelper?.getLoginToken(this, 5000)
                
                Log.d("AliAuth", "✅ getLoginToken调用成功，等待TokenResultListener回调")
            } catch (e: Exception) {
                Log.e("AliAuth", "❌ getLoginToken调用异常: ${e.message}", e)
                // A synchronous failure answers this call directly and clears the pending reply,
                // so the listener cannot answer the same Result again.
                result.success(mapOf(
                    "success" to false,
                    "phoneNumber" to null,
                    "accessToken" to null,
                    "error" to "调用getLoginToken异常: ${e.message}"
                ))
                pendingLoginResult = null
            }
            Log.d("AliAuth", "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            
        } catch (e: Exception) {
            Log.e("AliAuth", "执行一键登录异常: ${e.message}", e)
            // Exceptions that escape the inner blocks are also reported as a success map with
            // success false, matching the other login failures.
            result.success(mapOf(
                "success" to false,
                "phoneNumber" to null,
                "accessToken" to null,
                "error" to (e.message ?: "未知错误")
            ))
        }
    }
    
    /**
     * Detaching the handler stops channel calls from reaching this activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        methodChannel?.setMethodCallHandler(null)
    }
}
