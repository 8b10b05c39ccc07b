/*
 * Connects the JS side to native bridges for formula recognition, image crop and composite,
 * document flattening, two layout analyzers and text-to-speech. The option-taking functions follow
 * one path: get the app context from UTSAndroid (the two TTS voice-style functions skip this),
 * call the matching bridge with options.params, and pass the bridge's string to options.success.
 * Failures go to that same callback as a JSON-shaped error string, so callers read success or
 * failure from the string's success field, not from which callback fired. Release and status
 * functions are synchronous and return the bridge string directly. The ByJs functions at the end
 * repack JSON-object options into the typed option classes and forward to the functions above; any
 * model state is kept by the bridges, not here.
 */
package uts.sdk.modules.fenbetorDoclayout

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.fenbetor.doclayout.DocLayoutMNNBridge
import io.fenbetor.doclayout.ImageCompositeBridge
import io.fenbetor.doclayout.ImageCropBridge
import io.fenbetor.doclayout.MFRBridge
import io.fenbetor.doclayout.PPDocLayoutV3Bridge
import io.fenbetor.doclayout.TTSBridge
import io.fenbetor.doclayout.UVDocMNNBridge

// Kotlin: MFR (Math Formula Recognition) - 数学公式识别

val initMFR = fun (options: MFRInitOptions) {
	console.log("📦 MFR 初始化（Android）");
	
	// A null context is reported through success, because these option types give no other
	// callback, and the early return keeps the bridge from ever seeing a null context.
	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}
	
	// Catching Throwable also traps Errors such as UnsatisfiedLinkError, not just Exceptions, so a
	// failing bridge call still ends in exactly one callback instead of escaping to the JS caller.
	try {
		// The bridge's string goes to the caller unparsed; this layer never inspects it, so
		// whether it reports success is up to MFRBridge.initialize.
		val result = MFRBridge.initialize(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ MFR 初始化失败:", e);
		// The exception's toString, its class name plus any message, is spliced into the error
		// field; an IllegalStateException with message "x" yields the text 初始化失败:
		// java.lang.IllegalStateException: x.
		val errorMsg = "{\"success\": false, \"error\": \"初始化失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Nothing here checks that initMFR ran first; what happens before initialization is decided by
 * MFRBridge.recognize.
 */
val recognizeFormula = fun (options: MFRRecognizeOptions) {
	console.log("🔍 开始识别公式（Android）");
	
	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}
	
	try {
		// The callback gets the bridge's string as is; if success is null the result is computed
		// and then dropped.
		val result = MFRBridge.recognize(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ 公式识别失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"识别失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Same path as recognizeFormula, but the batch goes to the bridge in a single call, so one
 * callback carries the result for the whole batch.
 */
val recognizeFormulaBatch = fun (options: MFRBatchOptions) {
	console.log("🔍 开始批量识别公式（Android）");
	
	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}
	
	try {
		// A throw here fails the whole batch through the catch below; per-item results exist only
		// if the bridge reports them inside the returned string.
		val result = MFRBridge.recognizeBatch(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ 批量识别失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"批量识别失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Runs synchronously and has no try, so a throw from releaseModel reaches the caller and the
 * success log after it is never printed.
 */
val releaseMFR = fun (): String {
	console.log("🗑️ 释放 MFR 模型（Android）");
	val result = MFRBridge.releaseModel();
	// This log prints whenever releaseModel returns, whatever its returned string says.
	console.log("✅ MFR 模型已释放");
	return result;
};

/**
 * Always returns a string: the bridge's status, or an error JSON if the check throws, so the JS
 * side never sees an exception from this call.
 */
val isMFRInitialized = fun (): String {
	try {
		return MFRBridge.isInitialized();
	} catch (e: Throwable) {
		console.log("❌ 检查 MFR 初始化状态失败:", e);
		return "{\"success\": false, \"error\": \"检查失败: " + e + "\"}";
	}
};

// ========== Image Crop ==========

val cropImage = fun (options: ImageCropOptions) {
	// Crop has no init or release step in this file; it needs only the app context, which is
	// fetched fresh on each call.
	console.log("🖼️ 开始裁剪图片（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// The crop parameters pass through unchanged in options.params, so their format is
		// whatever ImageCropBridge.crop accepts.
		val result = ImageCropBridge.crop(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ 图片裁剪失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"裁剪失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Batch crop: one bridge call and one callback, with error text distinct from single crop so logs
 * show which path failed.
 */
val cropImageBatch = fun (options: ImageCropBatchOptions) {
	console.log("🖼️ 开始批量裁剪图片（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// Any throw from cropBatch fails the whole call; no partial result reaches the callback
		// from this function.
		val result = ImageCropBridge.cropBatch(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ 批量裁剪失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"批量裁剪失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

// ========== Image Composite ==========

val compositeImage = fun (options: ImageCompositeOptions) {
	// Composite follows the crop pattern, with no model lifecycle here; each call stands alone.
	console.log("🖼️ 开始合成图片（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// The bridge result is forwarded untouched; the output's form is set by
		// ImageCompositeBridge.
		val result = ImageCompositeBridge.composite(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ 图片合成失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"合成失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

// ========== UVDoc MNN - 文档矫正（MNN 引擎）==========

val initUVDocMNN = fun (options: UVDocMNNInitOptions) {
	// Init for the flattening model; the later process calls use the same bridge object, whose
	// state lives in UVDocMNNBridge.
	console.log("📦 UVDoc MNN 初始化（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// The result string is passed on as returned, so a bridge that reports failure without
		// throwing still reaches the callback through this line.
		val result = UVDocMNNBridge.initialize(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ UVDoc MNN 初始化失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"初始化失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * No initialization check here; calling before initUVDocMNN leaves the outcome to
 * UVDocMNNBridge.process.
 */
val uvdocMNNProcess = fun (options: UVDocMNNProcessOptions) {
	console.log("🔄 开始 UVDoc MNN 展平（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// options.params goes straight to the bridge, with no checks in this layer.
		val result = UVDocMNNBridge.process(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ UVDoc MNN 展平失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"展平失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Batch flattening: one bridge call and one callback for all items.
 */
val uvdocMNNBatch = fun (options: UVDocMNNBatchOptions) {
	console.log("🔄 开始 UVDoc MNN 批量展平（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// A throw anywhere in processBatch turns the whole batch into a single error string.
		val result = UVDocMNNBridge.processBatch(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ UVDoc MNN 批量展平失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"批量展平失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Synchronous with no catch: exceptions from releaseModel propagate, and the success log only runs
 * if it returns.
 */
val releaseUVDocMNN = fun (): String {
	console.log("🗑️ 释放 UVDoc MNN 模型（Android）");
	val result = UVDocMNNBridge.releaseModel();
	console.log("✅ UVDoc MNN 模型已释放");
	return result;
};

/**
 * Wrapped in try so a status query returns an error JSON instead of throwing.
 */
val isUVDocMNNInitialized = fun (): String {
	try {
		return UVDocMNNBridge.isInitialized();
	} catch (e: Throwable) {
		console.log("❌ 检查 UVDoc MNN 初始化状态失败:", e);
		return "{\"success\": false, \"error\": \"检查失败: " + e + "\"}";
	}
};

// ========== DocLayout MNN - 文档布局分析（MNN 引擎）==========

val initDocLayoutMNN = fun (options: DocLayoutMNNInitOptions) {
	// Init for the first layout analyzer; its state is separate from PP-DocLayoutV3, so each has
	// its own init and release.
	console.log("📦 DocLayout MNN 初始化（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// Context and params pass unchanged to DocLayoutMNNBridge.initialize.
		val result = DocLayoutMNNBridge.initialize(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ DocLayout MNN 初始化失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"初始化失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Analysis does not check initialization here; DocLayoutMNNBridge.analyze decides what an
 * uninitialized call returns.
 */
val analyzeLayoutMNN = fun (options: DocLayoutMNNAnalyzeOptions) {
	console.log("🔍 开始 MNN 分析（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// The returned string is forwarded unparsed.
		val result = DocLayoutMNNBridge.analyze(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ MNN 分析失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"MNN 分析失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Batch analysis: a single call and callback; the error prefix names the batch path.
 */
val analyzeLayoutMNNBatch = fun (options: DocLayoutMNNBatchOptions) {
	console.log("🔍 开始 MNN 批量分析（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// Any throw fails the whole batch through the catch.
		val result = DocLayoutMNNBridge.analyzeBatch(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ MNN 批量分析失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"MNN 批量分析失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Synchronous release; a throw propagates to the caller.
 */
val releaseDocLayoutMNN = fun (): String {
	console.log("🗑️ 释放 DocLayout MNN 模型（Android）");
	val result = DocLayoutMNNBridge.releaseModel();
	console.log("✅ DocLayout MNN 模型已释放");
	return result;
};

/**
 * Returns the bridge's status string, or an error JSON if the check throws.
 */
val isDocLayoutMNNInitialized = fun (): String {
	try {
		return DocLayoutMNNBridge.isInitialized();
	} catch (e: Throwable) {
		console.log("❌ 检查 DocLayout MNN 初始化状态失败:", e);
		return "{\"success\": false, \"error\": \"检查失败: " + e + "\"}";
	}
};

// ========== PP-DocLayoutV3 ==========

val initPPDocLayoutV3 = fun (options: PPDocLayoutV3InitOptions) {
	// Init for the second layout analyzer, kept apart from DocLayout MNN; this one uses
	// PPDocLayoutV3Bridge.
	console.log("📦 PP-DocLayoutV3 初始化（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// The bridge's string, success or not, reaches the callback unchanged.
		val result = PPDocLayoutV3Bridge.initialize(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ PP-DocLayoutV3 初始化失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"初始化失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * No initialization check in this function; analyze receives params as given.
 */
val analyzePPDocLayoutV3 = fun (options: PPDocLayoutV3AnalyzeOptions) {
	console.log("🔍 开始 PP-DocLayoutV3 分析（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// The returned string is forwarded without inspection.
		val result = PPDocLayoutV3Bridge.analyze(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ PP-DocLayoutV3 分析失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"PP-DocLayoutV3 分析失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Batch analysis with the same single-callback contract as the other batch functions.
 */
val analyzePPDocLayoutV3Batch = fun (options: PPDocLayoutV3BatchOptions) {
	console.log("🔍 开始 PP-DocLayoutV3 批量分析（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// A throw here becomes one error string for the whole batch.
		val result = PPDocLayoutV3Bridge.analyzeBatch(context, options.params);
		if (options.success != null) {
			options.success!!(result);
		}
	} catch (e: Throwable) {
		console.log("❌ PP-DocLayoutV3 批量分析失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"PP-DocLayoutV3 批量分析失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Synchronous with no catch: failures from releaseModel propagate to the caller.
 */
val releasePPDocLayoutV3 = fun (): String {
	console.log("🗑️ 释放 PP-DocLayoutV3 模型（Android）");
	val result = PPDocLayoutV3Bridge.releaseModel();
	console.log("✅ PP-DocLayoutV3 模型已释放");
	return result;
};

/**
 * The try turns a throwing status check into an error JSON return.
 */
val isPPDocLayoutV3Initialized = fun (): String {
	try {
		return PPDocLayoutV3Bridge.isInitialized();
	} catch (e: Throwable) {
		console.log("❌ 检查 PP-DocLayoutV3 初始化状态失败:", e);
		return "{\"success\": false, \"error\": \"检查失败: " + e + "\"}";
	}
};

// ========== TTS - 文字转语音 ==========

val getTTSVoiceStyles = fun (): String {
	// Listing voice styles takes no context and is synchronous; a throw becomes an error JSON
	// string.
	try {
		return TTSBridge.getVoiceStyles();
	} catch (e: Throwable) {
		console.log("❌ 获取声音列表失败:", e);
		return "{\"success\": false, \"error\": \"获取声音列表失败: " + e + "\"}";
	}
};

/**
 * Same release contract as the other models: synchronous, with no catch.
 */
val releaseTTS = fun (): String {
	console.log("🗑️ 释放 TTS 模型（Android）");
	val result = TTSBridge.releaseModel();
	console.log("✅ TTS 模型已释放");
	return result;
};

/**
 * The error text here names the TTS status check, unlike the shorter wording in the other status
 * functions.
 */
val isTTSInitialized = fun (): String {
	try {
		return TTSBridge.isInitialized();
	} catch (e: Throwable) {
		console.log("❌ 检查 TTS 初始化状态失败:", e);
		return "{\"success\": false, \"error\": \"检查 TTS 初始化状态失败: " + e + "\"}";
	}
};

/**
 * The bridge call takes a callback, so success runs whenever TTSBridge invokes it, which may be
 * after initTTS has returned.
 */
fun initTTS(options: TTSInitOptions) {
	console.log("📦 TTS 初始化（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	// This catch only covers throws from the initializeAsync call itself; a throw inside the
	// callback is caught here only if the bridge runs it on this thread before returning.
	try {
		// The anonymous function only forwards the bridge's result to options.success, adding
		// nothing.
		TTSBridge.initializeAsync(context, options.params, fun (result: String) {
			if (options.success != null) {
				options.success!!(result);
			}
		});
	} catch (e: Throwable) {
		console.log("❌ TTS 初始化失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"TTS 初始化失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Synthesis hands its result over asynchronously through the bridge callback, like initTTS.
 */
fun synthesizeTTS(options: TTSSynthesizeOptions) {
	console.log("🎤 TTS 合成（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// If the bridge never invokes this callback, the caller gets no success call at all; the
		// catch covers only a synchronous throw.
		TTSBridge.synthesizeAsync(context, options.params, fun (result: String) {
			if (options.success != null) {
				options.success!!(result);
			}
		});
	} catch (e: Throwable) {
		console.log("❌ TTS 合成失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"TTS 合成失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Same as synthesizeTTS, but calls the bridge's file-output method with the same option type.
 */
fun synthesizeTTSToFile(options: TTSSynthesizeOptions) {
	console.log("🎤 TTS 合成到文件（Android）");

	val context = UTSAndroid.getAppContext();
	if (context == null) {
		val errorMsg = "{\"success\": false, \"error\": \"无法获取应用上下文\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
		return;
	}

	try {
		// The result, presumably describing the written file, is whatever string the bridge passes
		// to this callback.
		TTSBridge.synthesizeToFileAsync(context, options.params, fun (result: String) {
			if (options.success != null) {
				options.success!!(result);
			}
		});
	} catch (e: Throwable) {
		console.log("❌ TTS 合成到文件失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"TTS 合成到文件失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * No app context is fetched; setVoiceStyleAsync takes only params and the callback.
 */
fun setTTSVoiceStyle(options: TTSSetVoiceOptions) {
	console.log("🎤 设置 TTS 声音风格（Android）");
	try {
		// The catch covers only throws that escape setVoiceStyleAsync; later failures reach the
		// caller only if the bridge sends them through the callback.
		TTSBridge.setVoiceStyleAsync(options.params, fun (result: String) {
			if (options.success != null) {
				options.success!!(result);
			}
		});
	} catch (e: Throwable) {
		console.log("❌ 设置声音风格失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"设置声音风格失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

/**
 * Registering a custom voice also skips the context lookup and reuses the set-voice option type.
 */
fun addTTSCustomVoiceStyle(options: TTSSetVoiceOptions) {
	console.log("🎤 注册 TTS 自定义音色（Android）");
	try {
		// The result comes back through the bridge callback; the catch covers only throws during
		// this call.
		TTSBridge.addCustomVoiceStyleAsync(options.params, fun (result: String) {
			if (options.success != null) {
				options.success!!(result);
			}
		});
	} catch (e: Throwable) {
		console.log("❌ 注册自定义音色失败:", e);
		val errorMsg = "{\"success\": false, \"error\": \"注册自定义音色失败: " + e + "\"}";
		if (options.success != null) {
			options.success!!(errorMsg);
		}
	}
};

	
/** @description 初始化 MFR（Math Formula Recognition） */
fun initMFRByJs(options: MFRInitOptionsJSONObject) {
    // The safe call drops the result when the JSON options carry no success, and the typed options
    // always get a non-null function, so the success null checks above always pass on this path.
    initMFR(MFRInitOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 识别数学公式 */
fun recognizeFormulaByJs(options: MFRRecognizeOptionsJSONObject) {
    recognizeFormula(MFRRecognizeOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 批量识别数学公式 */
fun recognizeFormulaBatchByJs(options: MFRBatchOptionsJSONObject) {
    recognizeFormulaBatch(MFRBatchOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 释放 MFR 模型资源 */
fun releaseMFRByJs(): String {
    // Returns the synchronous release string unchanged.
    return releaseMFR()
};
/** @description 检查 MFR 是否已初始化（同步） */
fun isMFRInitializedByJs(): String {
    return isMFRInitialized()
};
/** @description 裁剪图片 */
fun cropImageByJs(options: ImageCropOptionsJSONObject) {
    // Repacks crop params and callback; the crop function does the context lookup.
    cropImage(ImageCropOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 批量裁剪图片 */
fun cropImageBatchByJs(options: ImageCropBatchOptionsJSONObject) {
    cropImageBatch(ImageCropBatchOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 合成图片 */
fun compositeImageByJs(options: ImageCompositeOptionsJSONObject) {
    compositeImage(ImageCompositeOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 初始化 UVDoc MNN（文档矫正） */
fun initUVDocMNNByJs(options: UVDocMNNInitOptionsJSONObject) {
    // Repacks and forwards to the flattening init.
    initUVDocMNN(UVDocMNNInitOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 执行文档展平 */
fun uvdocMNNProcessByJs(options: UVDocMNNProcessOptionsJSONObject) {
    uvdocMNNProcess(UVDocMNNProcessOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 批量执行文档展平 */
fun uvdocMNNBatchByJs(options: UVDocMNNBatchOptionsJSONObject) {
    uvdocMNNBatch(UVDocMNNBatchOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 释放 UVDoc MNN 模型资源 */
fun releaseUVDocMNNByJs(): String {
    // Returns the release string directly.
    return releaseUVDocMNN()
};
/** @description 检查 UVDoc MNN 是否已初始化（同步） */
fun isUVDocMNNInitializedByJs(): String {
    return isUVDocMNNInitialized()
};
/** @description 初始化 DocLayout MNN（文档布局分析） */
fun initDocLayoutMNNByJs(options: DocLayoutMNNInitOptionsJSONObject) {
    initDocLayoutMNN(DocLayoutMNNInitOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 执行文档布局分析 */
fun analyzeLayoutMNNByJs(options: DocLayoutMNNAnalyzeOptionsJSONObject) {
    // Repacks for single-page layout analysis on the first analyzer.
    analyzeLayoutMNN(DocLayoutMNNAnalyzeOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 批量执行文档布局分析 */
fun analyzeLayoutMNNBatchByJs(options: DocLayoutMNNBatchOptionsJSONObject) {
    analyzeLayoutMNNBatch(DocLayoutMNNBatchOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 释放 DocLayout MNN 模型资源 */
fun releaseDocLayoutMNNByJs(): String {
    return releaseDocLayoutMNN()
};
/** @description 检查 DocLayout MNN 是否已初始化（同步） */
fun isDocLayoutMNNInitializedByJs(): String {
    return isDocLayoutMNNInitialized()
};
/** @description 初始化 PP-DocLayoutV3 */
fun initPPDocLayoutV3ByJs(options: PPDocLayoutV3InitOptionsJSONObject) {
    // Forwards to the second analyzer's init.
    initPPDocLayoutV3(PPDocLayoutV3InitOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 执行 PP-DocLayoutV3 文档布局分析 */
fun analyzePPDocLayoutV3ByJs(options: PPDocLayoutV3AnalyzeOptionsJSONObject) {
    analyzePPDocLayoutV3(PPDocLayoutV3AnalyzeOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 批量执行 PP-DocLayoutV3 文档布局分析 */
fun analyzePPDocLayoutV3BatchByJs(options: PPDocLayoutV3BatchOptionsJSONObject) {
    analyzePPDocLayoutV3Batch(PPDocLayoutV3BatchOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 释放 PP-DocLayoutV3 模型资源 */
fun releasePPDocLayoutV3ByJs(): String {
    return releasePPDocLayoutV3()
};
/** @description 检查 PP-DocLayoutV3 是否已初始化（同步） */
fun isPPDocLayoutV3InitializedByJs(): String {
    return isPPDocLayoutV3Initialized()
};
/** @description 初始化 TTS */
fun initTTSByJs(options: TTSInitOptionsJSONObject) {
    // Forwards to initTTS; the JS callback fires when the bridge delivers its result.
    initTTS(TTSInitOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 执行 TTS 合成 */
fun synthesizeTTSByJs(options: TTSSynthesizeOptionsJSONObject) {
    synthesizeTTS(TTSSynthesizeOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 执行 TTS 合成并写入文件 */
fun synthesizeTTSToFileByJs(options: TTSSynthesizeOptionsJSONObject) {
    // Reuses TTSSynthesizeOptions, the type also used for plain synthesis.
    synthesizeTTSToFile(TTSSynthesizeOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 获取 TTS 可用声音列表 */
fun getTTSVoiceStylesByJs(): String {
    return getTTSVoiceStyles()
};
/** @description 设置 TTS 声音风格 */
fun setTTSVoiceStyleByJs(options: TTSSetVoiceOptionsJSONObject) {
    // Forwards to the voice-style setter, which needs no context.
    setTTSVoiceStyle(TTSSetVoiceOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 注册自定义音色 */
fun addTTSCustomVoiceStyleByJs(options: TTSSetVoiceOptionsJSONObject) {
    // Repacks a custom voice registration into the set-voice option type.
    addTTSCustomVoiceStyle(TTSSetVoiceOptions(options.params, fun (s: String) { options.success?.invoke(s) }));
};
/** @description 释放 TTS 模型资源 */
fun releaseTTSByJs(): String {
    return releaseTTS()
};
/** @description 检查 TTS 是否已初始化（同步） */
fun isTTSInitializedByJs(): String {
    // Returns the TTS status string, or the error JSON from isTTSInitialized.
    return isTTSInitialized()
};
