# Java classes that lib/predefJ.awk and the scripts call by short name.
import java.lang.Math
import plus.BiBase
import plus.BiIO
import plus.runtime.RunHelper
