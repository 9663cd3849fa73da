/*
 * Incident states whose text form is a Spanish label; OTHER keeps its enum name.
 */
package com.ralvovex.rcomovil.tools

enum class IncidentStatus{
    OPEN{
        override fun toString(): String {
            return "Abierto"
        }
    },
    CLOSE{
        override fun toString(): String {
            return "Cerrado"
        }
    },
    OTHER
}
