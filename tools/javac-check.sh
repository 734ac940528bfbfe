#!/usr/bin/env bash
# Developer aid: compiles every .java file of src/main/java and stubs/java (excludes ignored)
# into target/check-classes and writes all javac errors to target/javac-errors.txt.
# Needs one `mvn -q compile` first (classpath, unpacked AARs, R.java).
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >/dev/null
rm -rf target/check-classes; mkdir -p target/check-classes
find src/main/java stubs/java target/generated-sources/r -name '*.java' 2>/dev/null > target/check-sources.txt
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -processorpath "$(tr : "\n" < target/cp.txt | grep lombok)" -d target/check-classes \
  -cp "target/classes:$(cat target/cp.txt)" @target/check-sources.txt > target/javac-errors.txt 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error' target/javac-errors.txt | cut -d: -f1 | sort | uniq -c | sort -rn > target/javac-errors-by-file.txt
echo "errors: $(grep -c ': error:' target/javac-errors.txt) in $(wc -l < target/javac-errors-by-file.txt) files"
