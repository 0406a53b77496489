# Java classes that lib/predefJ.awk and the scripts call by short name.
import plus.BiBase
import plus.BiIO
import plus.runtime.RunHelper
