/*
 * Adapts an ActionDispatcher to a (String) -> Unit by forwarding each action to dispatch.
 */
package com.draroren.librarian.ui.screens.player

private class ColorPreviewDispatchReference(
    private val receiver: ActionDispatcher,
) : (String) -> Unit {
    override fun invoke(action: String) {
        receiver.dispatch(action)
    }
}
