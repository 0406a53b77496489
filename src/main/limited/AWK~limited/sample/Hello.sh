# First step: an AWK expression, a child script and an AWK step whose output is shown.
set n = `1 + 2`
echo "1 + 2 =" $n
Twice.Bsh $n
echo "twice:" $status
sum.awk scores.txt
