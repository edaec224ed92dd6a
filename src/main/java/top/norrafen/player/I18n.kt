package top.norrafen.player

import android.content.Context
import java.util.Locale
import top.norrafen.player.i18n.Es
import top.norrafen.player.i18n.Fr
import top.norrafen.player.i18n.Ja
import top.norrafen.player.i18n.Ko
import top.norrafen.player.i18n.Ru
import top.norrafen.player.i18n.ZhTW

object I18n {
    /**
     * Null until init runs.
     */
    private var appContext: Context? = null

    fun init(context: Context) { appContext = context.applicationContext }

    /**
     * Uses the first locale of the app's configuration.
     */
    internal fun getLocale(): Locale =
        appContext?.resources?.configuration?.locales?.get(0) ?: Locale.getDefault()

    private fun getLanguage(): String {
        val l = getLocale()
        return when (l.language.lowercase(Locale.ROOT)) {
            "zh" -> {
                // Traditional Chinese is detected by the Hant script or a TW, HK or MO region. For
                // example, zh-Hant-CN and zh-HK give "zhTW", while zh-CN gives "zh".
                if (l.script.equals("Hant", ignoreCase = true) ||
                    (l.country.uppercase(Locale.ROOT) in setOf("TW", "HK", "MO"))
                ) "zhTW" else "zh"
            }
            "en" -> "en"
            "ja" -> "ja"
            "ko" -> "ko"
            "fr" -> "fr"
            "es" -> "es"
            "ru" -> "ru"
            else -> "en"
        }
    }

    /**
     * False for traditional Chinese, which reports "zhTW".
     */
    fun isChinese(): Boolean = getLanguage() == "zh"

    /**
     * The English text is the key into each language's map; a missing entry falls back to the
     * Chinese original for zhTW and to English for the other languages.
     */
    internal fun translate(zh: String, en: String): String {
        return when (getLanguage()) {
            "zhTW" -> ZhTW.map[en] ?: zh
            "ja" -> Ja.map[en] ?: en
            "ko" -> Ko.map[en] ?: en
            "fr" -> Fr.map[en] ?: en
            "es" -> Es.map[en] ?: en
            "ru" -> Ru.map[en] ?: en
            "en" -> en
            else -> zh  // zh
        }
    }
}

/** 取当前语言字符串。en 是键、原文是中文。 */
fun tr(zh: String, en: String): String = I18n.translate(zh, en)

/** 取当前语言并按当前 Locale 格式化占位符。 */
fun trf(zh: String, en: String, vararg args: Any?): String =
    String.format(I18n.getLocale(), tr(zh, en), *args)
