package com.dorlarel.sticky.db

/**
 * DB保存するためのDTO。
 */
class PastStickyDto {
    /**
     * DB用の内部ID
     */
    var id:Long = -1L

    /**
     * 文字列
     */
    var text:String = ""

    /**
     * 文字寄せ
     *
     * @see Sticky.TextAlign
     */
    var textAlign:Long = Sticky.TextAlign.START.number.toLong()

    /**
     * 文字サイズ
     */
    var textSize:Long = 14L

    /**
     * 文字色。
     *
     * @see Sticky.TextColor
     */
    var textColor:Long = Sticky.TextColor.BLACK.color.toLong()

    /**
     * テキストを太字にする。
     * 0が無効で、0以外が有効。
     *
     * @see Sticky.isTextBold
     */
    var textBold:Long = 0

    /**
     * テキストを斜体にする。
     * 0が無効で、0以外が有効。
     *
     * @see Sticky.isTextItalic
     */
    var textItalic:Long = 0

    /**
     * 紙の色。
     *
     * @see Sticky.PaperColorType
     */
    var paperColor:Long = Sticky.PaperColorType.PAPER_01.color.toLong()

    /**
     * 影を表示する。
     * 0が無効で、0以外が有効。
     *
     * @see Sticky.isPaperShadow
     */
    var paperShadow:Long = 1

    /**
     * 写真を表示する位置
     *
     * @see Sticky.PhotoPosition
     */
    var photoPosition:Long = Sticky.PhotoPosition.NONE.number.toLong()

    /**
     * 表示する写真のファイル名
     */
    var photoFileName:String = ""

    /**
     * Sticky作成日時
     */
    var createDatetime:String = ""

    /**
     * Sticky最終更新日時
     */
    var lastUpdate:String = ""

    /**
     * 履歴ID
     */
    var historyID:Long = -1L
}
