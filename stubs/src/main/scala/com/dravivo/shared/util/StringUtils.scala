// Stand-in for the runtime's API (not rebuilt here).
package com.dravivo.shared.util

object StringUtils {
  def uncapitalize(text: String): String =
    if (text == null || text.isEmpty) text else s"${text.head.toLower}${text.tail}"
}
