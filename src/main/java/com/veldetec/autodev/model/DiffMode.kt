/*
 * Chooses DiffModel.buildLines output: WRITE lists only new lines, EDIT also lists removed ones.
 */
package com.veldetec.autodev.model

enum class DiffMode { EDIT, WRITE }
