package uts.sdk.modules.fenbetorMlkit

import android.app.Activity
import android.content.Context
import io.dcloud.uts.UTSAndroid
import io.fenbetor.sdblib.SBDLibraryNative
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** sdblib jobs behind the package check: a test shadow of SBDLibraryNative admits the test's package. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MlkitLanguageTest.ShadowPackageCheck::class])
class MlkitLanguageTest {

    @Implements(SBDLibraryNative::class)
    class ShadowPackageCheck {
        companion object {
            @JvmStatic @Implementation fun nativeCheckPackage(context: Context) = true
        }
    }

    @Before
    fun host() {
        val app = RuntimeEnvironment.getApplication()
        UTSAndroid.setAppContext(app)
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // 模型文件(格式未知)只须存在
        val zip = File(app.cacheDir, "sdb.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            for (n in listOf("light.bundle", "en.msbd1", "zh-hans.msbd1")) { z.putNextEntry(ZipEntry("assets/$n")); z.write(1); z.closeEntry() }
        }
        app.assets.addAssetPath(zip.path)
    }

    private fun sentences(r: JSONObject) = r.getJSONArray("sentences").let { a -> (0 until a.length()).map { a.getString(it) } }

    @Test
    fun languageJobsAnswerFromTheDetector() {
        assertEquals("en", callExport(::identifyLanguageByJs, """{"text":"The quick brown fox"}""").second.getString("language"))
        val und = callExport(::identifyLanguageByJs, """{"text":"12345"}""").second
        assertEquals("und", und.getString("language"))
        assertEquals("无法确定语言", und.getString("message"))

        val zh = callExport(::splitSentencesByJs, """{"text":"你好。再见！"}""").second
        assertEquals("zh-hans", zh.getString("lang"))
        assertTrue(zh.getBoolean("auto"))
        assertEquals(listOf("你好。", "再见！"), sentences(zh))
        val en = callExport(::splitSentencesByJs, """{"text":"He said \"Hi.\" Then left! 3.5 kg?","lang":"en-US"}""").second
        assertEquals("success", en.getString("code"))
        assertFalse(en.getBoolean("auto"))
        assertEquals(listOf("He said \"Hi.\"", "Then left!", "3.5 kg?"), sentences(en))
    }
}
