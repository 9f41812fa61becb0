package com.garvifen.blocdenotas.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Una nota. fileName es el nombre de su archivo en Documents/ (o en .Trash/ si isInTrash),
 * vacío mientras no tiene archivo. updatedAt en milisegundos.
 */
@Entity(tableName = "notes")
data class Note(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val content: String,
    val updatedAt: Long = System.currentTimeMillis(),
    val fileName: String = "",
    val isInTrash: Boolean = false
)
