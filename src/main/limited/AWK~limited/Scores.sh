# Sums the scores in data/scores.txt with an AWK step.
echo "Summing" ~/data/scores.txt
sum.awk ~/data/scores.txt
