@file:JvmName("I18nKt")

package top.norrafen.player

/** 取当前语言字符串。en 是键、原文是中文。 */
fun tr(zh: String, en: String): String = I18n.translate(zh, en)

/** 取当前语言并按当前 Locale 格式化占位符。 */
fun trf(zh: String, en: String, vararg args: Any?): String =
    String.format(I18n.getLocale(), tr(zh, en), *args)
