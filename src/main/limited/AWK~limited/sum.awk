# Sums the second column of its input.
{ total += $2 }
END { print "Sum:", total }
