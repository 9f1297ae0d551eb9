#!/bin/sh
# Test stand-in for the Python interpreter: answers the version check, and otherwise prints the
# command line it was launched with (the exchange sends it to the case manager's output file).
if [ "$1" = "--version" ]; then
  echo "Python 3 (launch recorder)"
else
  echo "$@"
fi
