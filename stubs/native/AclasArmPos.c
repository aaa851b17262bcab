/*
 * Stand-in for the vendor's driver library libAclasArmPos.so, which can't be had, and for the
 * devices behind it. It holds every native of Printer, aclasMagcardApi, aclasHdqApi and
 * SerialPort. The devices are files in the folder named by the environment variable
 * ACLAS_DEVICES:
 *   usb4, usb1      serial numbers of the attached printers and card readers, one a line
 *   printer.log     a line for each printer call that acts ("Write <hex>", "Feed 5", ...)
 *   printer.width   the printer's dot width (384 without it)
 *   paperout        while it exists the printer has no paper
 *   magcard         the next swipe: up to three lines, tracks 1 to 3; taken once
 *   magcard.log     a line for each beep of the card reader
 *   hdq, hdq.log    the next data of the HDQ reader, taken once; a line for each beep
 * Opening a device succeeds (1) without a port (the built-in device) or when the port's serial
 * number is listed; else it gives -1. SerialPort's open opens a real tty, raw.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static char printerName[256] = "";

static void devicePath(char *buf, size_t size, const char *name)
{
	const char *dir = getenv("ACLAS_DEVICES");
	snprintf(buf, size, "%s/%s", dir ? dir : ".", name);
}

static int deviceExists(const char *name)
{
	char path[4096];
	devicePath(path, sizeof path, name);
	return access(path, F_OK) == 0;
}

/* The whole file, 0-terminated, or NULL when there is none; take deletes it. */
static char *readDevice(const char *name, long *len, int take)
{
	char path[4096];
	devicePath(path, sizeof path, name);
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	*len = ftell(f);
	rewind(f);
	char *data = malloc(*len + 1);
	*len = fread(data, 1, *len, f);
	data[*len] = 0;
	fclose(f);
	if (take)
		unlink(path);
	return data;
}

static void appendLine(const char *name, const char *fmt, ...)
{
	char path[4096];
	devicePath(path, sizeof path, name);
	FILE *f = fopen(path, "a");
	if (!f)
		return;
	va_list ap;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
}

static void appendHex(const char *name, const char *what, JNIEnv *env, jbyteArray data)
{
	jsize len = data ? (*env)->GetArrayLength(env, data) : 0;
	char *hex = malloc(2 * len + 1);
	jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	for (jsize i = 0; i < len; i++)
		sprintf(hex + 2 * i, "%02X", (unsigned char)bytes[i]);
	hex[2 * len] = 0;
	if (bytes)
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	appendLine(name, "%s %s", what, hex);
	free(hex);
}

/* 1 for the built-in device (no port) or a port whose serial number is listed in the file, else -1. */
static int openPort(JNIEnv *env, jobject commdev, const char *listName, char *serial, size_t size)
{
	serial[0] = 0;
	if (commdev == NULL)
		return 1;
	jclass cls = (*env)->GetObjectClass(env, commdev);
	jfieldID id = (*env)->GetFieldID(env, cls, "serialNum", "Ljava/lang/String;");
	jstring str = (*env)->GetObjectField(env, commdev, id);
	if (str == NULL)
		return -1;
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	snprintf(serial, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);

	long len;
	char *list = readDevice(listName, &len, 0);
	int ret = -1;
	for (char *line = list ? strtok(list, "\r\n") : NULL; line; line = strtok(NULL, "\r\n"))
		if (strcmp(line, serial) == 0)
			ret = 1;
	free(list);
	return ret;
}

/* ---------------- Printer ---------------- */

JNIEXPORT jint JNICALL Java_norlavio_Printer_Open(JNIEnv *env, jobject obj, jint type, jobject commdev)
{
	char serial[256];
	int ret = openPort(env, commdev, "usb4", serial, sizeof serial);
	if (ret > 0) {
		snprintf(printerName, sizeof printerName, "%s", serial[0] ? serial : "built-in");
		appendLine("printer.log", "Open %d %s", type, printerName);
	}
	return ret;
}

JNIEXPORT void JNICALL Java_norlavio_Printer_Close(JNIEnv *env, jobject obj)
{
	appendLine("printer.log", "Close");
}

JNIEXPORT jint JNICALL Java_norlavio_Printer_sendAndReceive(JNIEnv *env, jobject obj, jbyteArray wrbuf, jbyteArray recbuf)
{
	appendHex("printer.log", "sendAndReceive", env, wrbuf);
	return 0;
}

JNIEXPORT jint JNICALL Java_norlavio_Printer_Write(JNIEnv *env, jobject obj, jbyteArray wrbuf)
{
	appendHex("printer.log", "Write", env, wrbuf);
	return 1;
}

JNIEXPORT jint JNICALL Java_norlavio_Printer_SetContrast(JNIEnv *env, jobject obj, jint contrast)
{
	appendLine("printer.log", "SetContrast %d", contrast);
	return 1;
}

JNIEXPORT jint JNICALL Java_norlavio_Printer_Feed(JNIEnv *env, jobject obj, jint line)
{
	appendLine("printer.log", "Feed %d", line);
	return 1;
}

JNIEXPORT jboolean JNICALL Java_norlavio_Printer_IsPaperExist(JNIEnv *env, jobject obj)
{
	return deviceExists("paperout") ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_norlavio_Printer_GetStatus(JNIEnv *env, jobject obj)
{
	return deviceExists("paperout") ? 2 : 0;
}

JNIEXPORT jint JNICALL Java_norlavio_Printer_Stop(JNIEnv *env, jobject obj)
{
	appendLine("printer.log", "Stop");
	return 1;
}

JNIEXPORT jint JNICALL Java_norlavio_Printer_Conitnue(JNIEnv *env, jobject obj)
{
	appendLine("printer.log", "Continue");
	return 1;
}

/* The device description: the name of the open printer, at most len bytes. */
JNIEXPORT jbyteArray JNICALL Java_norlavio_Printer_Read(JNIEnv *env, jobject obj, jint len)
{
	jsize n = strlen(printerName) < (size_t)len ? (jsize)strlen(printerName) : len;
	jbyteArray out = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)printerName);
	return out;
}

JNIEXPORT jint JNICALL Java_norlavio_Printer_GetDotWidth(JNIEnv *env, jobject obj)
{
	long len;
	char *data = readDevice("printer.width", &len, 0);
	int width = data && atoi(data) > 0 ? atoi(data) : 384;
	free(data);
	return width;
}

JNIEXPORT jint JNICALL Java_norlavio_Printer_SetPrintMode(JNIEnv *env, jobject obj, jint mode)
{
	appendLine("printer.log", "SetPrintMode %d", mode);
	return 1;
}

JNIEXPORT void JNICALL Java_norlavio_Printer_SetStdEpsonMode(JNIEnv *env, jobject obj, jint mode)
{
	appendLine("printer.log", "SetStdEpsonMode %d", mode);
}

/* ---------------- Magnetic card reader ---------------- */

JNIEXPORT jint JNICALL Java_norlavio_aclasMagcardApi_openWithDevice(JNIEnv *env, jobject obj, jobject commdev)
{
	char serial[256];
	return openPort(env, commdev, "usb1", serial, sizeof serial);
}

JNIEXPORT void JNICALL Java_norlavio_aclasMagcardApi_close(JNIEnv *env, jobject obj)
{
}

/* Takes the swipe waiting in the file: each line is a track, a missing one null. */
static jint takeSwipe(JNIEnv *env, jobjectArray tracks)
{
	long len;
	char *data = readDevice("magcard", &len, 1);
	if (!data)
		return 0;
	char *line = data;
	for (int i = 0; i < 3; i++) {
		jstring track = NULL;
		if (line && *line) {
			char *next = strchr(line, '\n');
			if (next)
				*next++ = 0;
			line[strcspn(line, "\r")] = 0;
			track = (*env)->NewStringUTF(env, line);
			line = next;
		}
		(*env)->SetObjectArrayElement(env, tracks, i, track);
	}
	free(data);
	return len;
}

JNIEXPORT jint JNICALL Java_norlavio_aclasMagcardApi_read(JNIEnv *env, jobject obj, jobjectArray pdata)
{
	return takeSwipe(env, pdata);
}

JNIEXPORT jint JNICALL Java_norlavio_aclasMagcardApi_readData(JNIEnv *env, jobject obj, jobjectArray pdata)
{
	return takeSwipe(env, pdata);
}

JNIEXPORT jint JNICALL Java_norlavio_aclasMagcardApi_beep(JNIEnv *env, jobject obj)
{
	appendLine("magcard.log", "beep");
	return 0;
}

JNIEXPORT jint JNICALL Java_norlavio_aclasMagcardApi_startRead(JNIEnv *env, jobject obj)
{
	return 0;
}

/* ---------------- HDQ reader ---------------- */

JNIEXPORT jint JNICALL Java_norlavio_aclasHdqApi_open(JNIEnv *env, jobject obj)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_norlavio_aclasHdqApi_openDevice(JNIEnv *env, jobject obj, jobject commdev)
{
	char serial[256];
	return openPort(env, commdev, "usb1", serial, sizeof serial);
}

JNIEXPORT void JNICALL Java_norlavio_aclasHdqApi_close(JNIEnv *env, jobject obj)
{
}

JNIEXPORT jbyteArray JNICALL Java_norlavio_aclasHdqApi_read(JNIEnv *env, jobject obj)
{
	long len;
	char *data = readDevice("hdq", &len, 1);
	if (!data)
		return NULL;
	jbyteArray out = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)data);
	free(data);
	return out;
}

JNIEXPORT jint JNICALL Java_norlavio_aclasHdqApi_beep(JNIEnv *env, jobject obj)
{
	appendLine("hdq.log", "beep");
	return 0;
}

/* ---------------- Serial port ---------------- */

static speed_t toSpeed(int baudrate)
{
	switch (baudrate) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	default: return B0;
	}
}

JNIEXPORT jobject JNICALL Java_norlavio_SerialPort_open(JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags)
{
	speed_t speed = toSpeed(baudrate);
	if (speed == B0)
		return NULL;
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(name, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0)
		return NULL;

	struct termios cfg;
	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfg.c_cflag |= CLOCAL | CREAD;
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}

	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject fdObject = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
	(*env)->SetIntField(env, fdObject, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
	return fdObject;
}
