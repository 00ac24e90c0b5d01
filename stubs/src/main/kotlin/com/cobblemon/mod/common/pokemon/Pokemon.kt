// Stand-in for Cobblemon 1.5.2's Pokemon: only its form's base scale and its own scale modifier.
package com.cobblemon.mod.common.pokemon

class Pokemon(var form: FormData = FormData(), var scaleModifier: Float = 1f)

class FormData(var baseScale: Float = 1f)
