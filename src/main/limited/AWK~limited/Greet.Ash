# A child script: greets its first parameter and ends with status 3.
echo "Hello," $1
exit 3
