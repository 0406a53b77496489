# Sums the scores in data/scores.txt with an AWK step; a bare file name is found in the home folder.
echo "Summing scores.txt"
sum.awk scores.txt
