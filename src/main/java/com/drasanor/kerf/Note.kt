package com.drasanor.kerf

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One numbered list. A non-null replies (JSON keyed by item number) puts the note in reply mode; a
 * non-null syncedReferenceContent marks a thread reply whose anchor text is kept in sync.
 */
@Entity(tableName = "notes")
data class Note(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val lastShared: Long? = null,
    val lastCopied: Long? = null,
    val isPinned: Boolean = false,
    val replies: String? = null,
    val threadId: String? = null,
    val syncedReferenceContent: String? = null
)
