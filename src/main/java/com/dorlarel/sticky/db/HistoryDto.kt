package com.dorlarel.sticky.db

/**
 * 履歴情報のDTO。
 * @see History.HistoryType
 */
class HistoryDto {
    /**
     * 履歴ID
     */
    var id = -1L

    /**
     * ウィジェットID
     */
    var widgetId = -1L

    /**
     * 処理種別
     */
    var historyType = History.HistoryType.OPEN.number.toLong()

    /**
     * 変更前データのID
     */
    var idPrevious = -1L

    /**
     * 変更後データのID
     */
    var idNext = -1L

    /**
     * 変更された数値の変更前値
     */
    var numberBefore = -1L

    /**
     * 変更された数値の変更後値
     */
    var numberAfter = -1L

    /**
     * 変更された文字列の変更前値
     */
    var textBefore = ""

    /**
     * 変更された文字列の変更後値
     */
    var textAfter = ""
}
