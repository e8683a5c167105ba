/*
 * Stand-in for the Windows library RemAgentInstaller that AgentRemInstaller loads.
 * pocoEncryptString / pocoDecryptString: a reversible encoding (each byte XORed with a rolling key, written as
 * hexadecimal), so that decrypt(encrypt(s)) == s. ManageAgent stands in for the remote installer on a Windows machine:
 * no Windows machine is reachable from here, so it installs nothing; it answers 60005 (network path not found) when
 * the destination name does not resolve, else 0. Uses libc only.
 */
#include <jni.h>
#include <netdb.h>
#include <stdlib.h>
#include <string.h>

static const char KEY[] = "RemAgentInstaller";

static char key_byte(size_t i)
{
	return KEY[i % (sizeof(KEY) - 1)] ^ (char) (i * 31);
}

static void throw_exception(JNIEnv *env, const char *message)
{
	jclass exception = (*env)->FindClass(env, "java/lang/Exception");
	(*env)->ThrowNew(env, exception, message);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_opmanager_agent_AgentRemInstaller_pocoEncryptString(JNIEnv *env, jobject self, jstring jStr)
{
	if (jStr == NULL) {
		return NULL;
	}
	const char *plain = (*env)->GetStringUTFChars(env, jStr, NULL);
	size_t length = strlen(plain);
	char *encoded = malloc(length * 2 + 1);
	static const char HEX[] = "0123456789abcdef";
	for (size_t i = 0; i < length; i++) {
		unsigned char c = (unsigned char) (plain[i] ^ key_byte(i));
		encoded[2 * i] = HEX[c >> 4];
		encoded[2 * i + 1] = HEX[c & 15];
	}
	encoded[length * 2] = '\0';
	(*env)->ReleaseStringUTFChars(env, jStr, plain);
	jstring result = (*env)->NewStringUTF(env, encoded);
	free(encoded);
	return result;
}

static int hex_value(char c)
{
	if (c >= '0' && c <= '9') {
		return c - '0';
	}
	if (c >= 'a' && c <= 'f') {
		return c - 'a' + 10;
	}
	return -1;
}

JNIEXPORT jstring JNICALL Java_com_calvodex_opmanager_agent_AgentRemInstaller_pocoDecryptString(JNIEnv *env, jobject self, jstring jStr)
{
	if (jStr == NULL) {
		return NULL;
	}
	const char *encoded = (*env)->GetStringUTFChars(env, jStr, NULL);
	size_t length = strlen(encoded) / 2;
	char *plain = malloc(length + 1);
	int valid = strlen(encoded) % 2 == 0;
	for (size_t i = 0; valid && i < length; i++) {
		int high = hex_value(encoded[2 * i]);
		int low = hex_value(encoded[2 * i + 1]);
		valid = high >= 0 && low >= 0;
		plain[i] = (char) (((high << 4) | low) ^ key_byte(i));
	}
	plain[length] = '\0';
	(*env)->ReleaseStringUTFChars(env, jStr, encoded);
	jstring result = NULL;
	if (valid) {
		result = (*env)->NewStringUTF(env, plain);
	} else {
		throw_exception(env, "Not an encrypted string");
	}
	free(plain);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_calvodex_opmanager_agent_AgentRemInstaller_ManageAgent(JNIEnv *env, jobject self, jboolean isInstall,
		jstring destMachineName, jstring userName, jstring domainName, jstring password, jstring srcDirMSI, jboolean isProductServerNameHexaDecimal,
		jstring productServerName, jstring serverAddress, jint productServerPort, jstring protocol, jstring agentVersion, jboolean useInstaller)
{
	if (destMachineName == NULL) {
		return 60005;
	}
	const char *destination = (*env)->GetStringUTFChars(env, destMachineName, NULL);
	struct addrinfo *addresses = NULL;
	int resolved = getaddrinfo(destination, NULL, NULL, &addresses) == 0;
	if (addresses != NULL) {
		freeaddrinfo(addresses);
	}
	(*env)->ReleaseStringUTFChars(env, destMachineName, destination);
	return resolved ? 0 : 60005;
}
