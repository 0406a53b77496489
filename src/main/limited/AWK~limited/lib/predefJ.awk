# AWK's built-in functions that the interpreter does not implement itself. Each hands on to the
# Java method that does the work; a Java varargs method takes one Object[], here a parameter `a:Object*`.

function length(a:Object*) { return BiBase.length(a) }

function substr(s, m, a:Object*) { return RunHelper.substr("" s, m, length(a) ? a[0] : length("" s)) }

function index(s, t) { return RunHelper.indexOf("" s, "" t) }

function split(a:Object*) { return BiBase.split(a) }

function sprintf(a:Object*) { return BiIO._sprintf(a) }

function match(s, r) { return BiBase.match(s, r) }

function tolower(s) { return ("" s).toLowerCase() }

function toupper(s) { return ("" s).toUpperCase() }

function close(a:Object*) { BiIO.close(a); return 0 }

function fflush(a:Object*) { BiIO.fflush(a); return 0 }

function system(s) { return BiBase.system("" s) }

function rand() { return BiBase.rand() }

function srand(a:Object*) { return BiBase.srand(a) }

function systime() { return BiBase.systime() }

function strftime(a:Object*) { return BiBase.strftime(a) }

function sin(x) { return BiBase.sin(x + 0) }

function cos(x) { return BiBase.cos(x + 0) }

function atan2(y, x) { return BiBase.atan2(y + 0, x + 0) }

function exp(x) { return BiBase.exp(x + 0) }

function log(x) { return BiBase.log(x + 0) }

function sqrt(x) { return BiBase.sqrt(x + 0) }

function asort(a:Object*) { return BiBase.asort(a) }

function asorti(a:Object*) { return BiBase.asorti(a) }
