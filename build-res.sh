#!/bin/sh
# Packages src/main/res and the manifest with Debian's aapt into target/resources.ap_ and writes the
# R that is compiled into target/generated-sources/aapt/r, keeping the first commit's resource ids:
# pass 1 lists the resources, then every (type, name) that the first commit's R.java also holds is
# pinned to its old id through target/pin/values/public.xml and ids.xml, and pass 2 builds with them.
set -e
FW=/usr/share/android-framework-res/framework-res.apk
OLD=src/main/java/keli/sensor/client/smartInstrument/R.java
M=src/main/AndroidManifest.xml
A=""
[ -d src/main/assets ] && A="-A src/main/assets"
rm -rf target/r1 target/pin target/generated-sources/aapt
mkdir -p target/r1 target/pin/values target/generated-sources/aapt/r
aapt package -f -m -J target/r1 -M $M -S src/main/res -I $FW
awk -v pub=target/pin/values/public.xml -v ids=target/pin/values/ids.xml '
	FNR == 1 { f++ }
	/public static final class/ { c = $5 }
	/public static final int / && c != "styleable" {
		split($5, a, "="); n = a[1]; v = a[2]; sub(/;.*/, "", v)
		if (f == 1) { old[c " " n] = v; next }
		if (!((c " " n) in old)) next
		rn = n; if (c == "style") gsub(/_/, ".", rn)
		print "  <public type=\"" c "\" name=\"" rn "\" id=\"" old[c " " n] "\"/>" > pub
		if (c == "id") print "  <item type=\"id\" name=\"" n "\"/>" > ids
	}
	BEGIN { print "<resources>" > pub; print "<resources>" > ids }
	END { print "</resources>" > pub; print "</resources>" > ids }
' $OLD target/r1/keli/sensor/client/smartInstrument/R.java
aapt package -f -m -J target/generated-sources/aapt/r -M $M -S target/pin -S src/main/res --auto-add-overlay \
	-I $FW $A -F target/resources.ap_
