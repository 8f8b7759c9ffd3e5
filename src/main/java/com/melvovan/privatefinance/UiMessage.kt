package com.melvovan.privatefinance

/** One snackbar message; undo, when set, is offered as the snackbar's action. */
data class UiMessage(val id: Long, val text: String, val undo: (() -> Unit)?)
