/*
 * Lists the recommend dialog's two tabs, RECOMMEND and then QR_CODE.
 */
package com.draroren.librarian.ui.screens.community

internal enum class RecommendDialogTab {
    RECOMMEND,
    QR_CODE,
}
