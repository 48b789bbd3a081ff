package unnamed;

public final class NmeaParser {
    public GpsFix currentFix;
    private byte state;
    private OutputBuffer sentenceBuffer;
    private String pendingTime;
    private GpsFix candidateFix;
    private String lastTime;
    private String previousTime;
    private int lastKind;
    private GeoPoint point;

    public NmeaParser() {
        state = 0;
        sentenceBuffer = new OutputBuffer();
        pendingTime = "0";
        candidateFix = new GpsFix();
        previousTime = "0";
        point = new GeoPoint();
    }

    public final byte parse(OutputBuffer sentence) {
        int type;
        String time;
        if (sentence == null) {
            return (byte) 2;
        }
        if (!sentence.valid) {
            return (byte) 2;
        }
        String sentenceType = sentence.getField(0);
        if (null == sentenceType) {
            return (byte) 2;
        }
        if (sentenceType.compareTo("$GPGGA") == 0) {
            if (!isGgaValid(sentence)) {
                return (byte) 2;
            }
            time = ggaTime(sentence);
            if (time == null) {
                return (byte) 2;
            }
            type = 0;
        } else if (sentenceType.compareTo("$GPRMC") == 0) {
            if (!isRmcValid(sentence)) {
                return (byte) 2;
            }
            time = rmcTime(sentence);
            if (time == null) {
                return (byte) 2;
            }
            type = 1;
        } else {
            return (byte) 1;
        }
        if (this.state == 0) {
            noteSentence(sentence, type, time);
            return buildFix(sentence, type, time);
        }
        if (this.state == 1) {
            if (type != 0) {
                resetAndRestart(sentence, type, time);
            }
            return buildFix(sentence, type, time);
        }
        if (this.state == 2) {
            if (type != 1) {
                resetAndRestart(sentence, type, time);
            }
            return buildFix(sentence, type, time);
        }
        if (this.state == 3) {
            if (type == 0) {
                if (this.lastTime.equals(this.pendingTime) || this.lastTime.equals(this.previousTime)) {
                    this.lastKind = type;
                    this.sentenceBuffer.copyFrom(sentence);
                    this.lastTime = time;
                    return (byte) 1;
                }
                resetAndRestart(sentence, type, time);
                return buildFix(sentence, type, time);
            }
            if (!time.equals(this.lastTime)) {
                resetAndRestart(sentence, type, time);
                return buildFix(sentence, type, time);
            }
            GpsFix fix = new GpsFix();
            if (!readGga(fix, this.sentenceBuffer, false)) {
                return (byte) 2;
            }
            if (!readRmc(fix, sentence, true)) {
                return (byte) 2;
            }
            return mergeFix(fix, time);
        }
        if (this.state == 4) {
            if (type == 1) {
                if (this.lastTime.equals(this.pendingTime) || this.lastTime.equals(this.previousTime)) {
                    this.lastKind = type;
                    this.sentenceBuffer.copyFrom(sentence);
                    this.lastTime = time;
                    return (byte) 1;
                }
                resetAndRestart(sentence, type, time);
                return buildFix(sentence, type, time);
            }
            if (!time.equals(this.lastTime)) {
                resetAndRestart(sentence, type, time);
                return buildFix(sentence, type, time);
            }
            GpsFix fix = new GpsFix();
            if (!readRmc(fix, this.sentenceBuffer, false)) {
                return (byte) 2;
            }
            if (!readGga(fix, sentence, true)) {
                return (byte) 2;
            }
            return mergeFix(fix, time);
        }
        return (byte) 1;
    }

    private void resetAndRestart(OutputBuffer sentence, int type, String time) {
        this.state = (byte) 0;
        this.sentenceBuffer.clear();
        noteSentence(sentence, type, time);
    }

    private boolean noteSentence(OutputBuffer sentence, int type, String time) {
        if (this.state == 0) {
            if (this.sentenceBuffer.valid) {
                if (this.lastKind == type) {
                    this.state = type == 0 ? (byte) 1 : (byte) 2;
                    return false;
                }
                if (this.lastTime.equals(time)) {
                    this.state = type == 0 ? (byte) 4 : (byte) 3;
                    return false;
                }
                this.state = type == 0 ? (byte) 3 : (byte) 4;
            }
            this.lastKind = type;
            this.sentenceBuffer.copyFrom(sentence);
            this.lastTime = time;
            return false;
        }
        return true;
    }

    private byte buildFix(OutputBuffer sentence, int type, String time) {
        GpsFix fix = new GpsFix();
        if (type == 0) {
            if (!readGga(fix, sentence, false)) {
                return (byte) 2;
            }
        } else if (!readRmc(fix, sentence, false)) {
            return (byte) 2;
        }
        return mergeFix(fix, time);
    }

    private byte mergeFix(GpsFix fix, String time) {
        if (time.equals(this.pendingTime)) {
            this.candidateFix.copyFrom(fix);
            this.previousTime = time;
            return (byte) 1;
        }
        int elapsed = Math.abs((int) Double.parseDouble(time) - (int) Double.parseDouble(this.previousTime));
        if (elapsed < 524287 && FixedMath.toFixed(elapsed) < 2253) {
            int heading;
            if (this.candidateFix.hasHeading && fix.hasHeading) {
                heading = Angle.averageAngle(-this.candidateFix.getHeading(), Angle.normalize180(-fix.getHeading()));
            } else {
                GpsFix heaFix = null;
                if (fix.hasHeading) {
                    heaFix = fix;
                } else {
                    heaFix = this.candidateFix;
                }
                heading = Angle.normalize180(-heaFix.getHeading());
            }

            int latitude = 0;
            int longitude = 0;

            if (this.candidateFix.coordValid && fix.coordValid) {
                latitude = (this.candidateFix.latitude + fix.latitude) / 2;
                longitude = (this.candidateFix.longitude + fix.longitude) / 2;
            } else {
                GeoPoint cooFix = null;
                if (fix.coordValid) {
                    latitude = fix.latitude;
                    cooFix = fix;
                } else {
                    latitude = this.candidateFix.latitude;
                    cooFix = this.candidateFix;
                }
                longitude = cooFix.longitude;
            }

            this.currentFix = fix;
            this.currentFix.setHeading(-heading);
            this.currentFix.latitude = latitude;
            this.currentFix.longitude = longitude;
        } else {
            this.currentFix = fix;
        }
        this.pendingTime = time;
        return (byte) 0;
    }

    private boolean readRmc(GpsFix fix, OutputBuffer sentence, boolean b) {
        fix.setUtcTime(sentence.readTime(1));
        char c1 = sentence.readChar(2);
        if ('\u0000' == c1) {
            return false;
        }
        sentence.readPosition(5, 6, 3, 4, point);
        if (!point.isInBounds()) {
            return false;
        }
        char fa_mode = 'A';
        if (sentence.fieldCount() == 13) {
            fa_mode = sentence.readChar(12);
            if ('\u0000' == fa_mode) {
                return false;
            }
        }
        if (!b) {
            if (c1 == 'A' && (sentence.fieldCount() != 13 || fa_mode != 'N')) {
                fix.quality = Toggle.off;
                fix.satelliteCount = (byte) 12;
            } else {
                fix.quality = Toggle.on;
                fix.satelliteCount = (byte) 0;
            }
            fix.latitude = point.latitude;
            fix.longitude = point.longitude;
            fix.coordValid = true;
        }
        int i = sentence.readInt(7);
        if (sentence.parsed) {
            fix.setSpeed(FixedMath.toFixed(1852 * i / 1000));
        }
        int degrees = sentence.readInt(8);
        if (sentence.parsed) {
            fix.setHeading(degrees);
        }
        i = sentence.readInt(9);
        if (!sentence.parsed) {
            return false;
        }
        fix.setUtcDate(i);
        return true;
    }

    private boolean readGga(GpsFix fix, OutputBuffer sentence, boolean b) {
        int i = sentence.readTime(1);
        if (-1 == i) {
            return false;
        }
        fix.setUtcTime(i);
        sentence.readPosition(4, 5, 2, 3, point);
        if (!point.isInBounds()) {
            return false;
        }
        if (!b) {
            fix.latitude = point.latitude;
            fix.longitude = point.longitude;
            fix.coordValid = true;
        }
        i = sentence.readInt(6);
        if (!sentence.parsed) {
            return false;
        }
        fix.quality = 0 == i ? Toggle.on : Toggle.off;
        i = sentence.readInt(7);
        if (!sentence.parsed) {
            return false;
        }
        fix.satelliteCount = (byte) i;
        i = sentence.readDecimal(8);
        if (sentence.parsed) {
            fix.hdop = i;
        }
        i = sentence.readInt(9);
        if (sentence.parsed) {
            fix.setAltitude(i);
        }
        return true;
    }

    private static boolean isRmcValid(OutputBuffer sentence) {
        int type = sentence.fieldCount();
        if (type != 12 && type != 13) {
            return false;
        }
        if (sentence.hasChecksum() && !sentence.checksumValid()) {
            return false;
        }
        return true;
    }

    private static String rmcTime(OutputBuffer sentence) {
        String time = sentence.getField(1);
        return time;
    }

    private static boolean isGgaValid(OutputBuffer sentence) {
        int type = sentence.fieldCount();
        if (type != 15) {
            return false;
        }
        if (sentence.hasChecksum() && !sentence.checksumValid()) {
            return false;
        }
        return true;
    }

    private static String ggaTime(OutputBuffer sentence) {
        String time = sentence.getField(1);
        return time;
    }
}
