package com.drasanor.kerf

/**
 * Function object for reply update action.
 */
class UpdateReplyAction(
    private val vm: NoteViewModel,
    private val id: Int,
    private val itemNum: Int?
) : (String) -> Unit {
    override fun invoke(text: String) {
        // A null itemNum is passed on to updateReply unchanged.
        vm.updateReply(id, itemNum, text)
    }
}
