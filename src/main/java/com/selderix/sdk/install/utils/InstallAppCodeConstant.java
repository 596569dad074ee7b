/*
 * Maps an install result code to a text with a single switch. Each listed PackageManager constant
 * returns its own fixed text, and any other code falls to a text that carries the number. The
 * method keeps no state between calls.
 */
package com.selderix.sdk.install.utils;

import android.content.pm.PackageManager;

/**
 * Readable texts for the install result codes of android.content.pm.PackageManager (1 = success).
 */
public class InstallAppCodeConstant {

    /**
     * Every failure text, the default one included, starts with "Install failed:", so the success
     * text is the only one without that prefix.
     */
    public static String returnRspMsg(int returnCode) {
        // Each case label is a compile-time constant, so its value comes from the PackageManager
        // the code is built against and is fixed in the class. Java forbids two labels with the
        // same value, so a code can match only one case.
        switch (returnCode) {
            // Each case returns at once, so no case falls through into the next.
            case PackageManager.INSTALL_SUCCEEDED:
                // The texts are string literals, not resources, so they stay in English whatever
                // the device language is.
                return "Install successfully";
            // Codes named INSTALL_FAILED_ report a failure during the install, and the
            // INSTALL_PARSE_FAILED_ codes further down report that reading the package failed. The
            // two prefixes are mixed in this list, and the order of the labels has no effect on
            // which one matches.
            case PackageManager.INSTALL_FAILED_ALREADY_EXISTS:
                return "Install failed: the package is already installed";
            case PackageManager.INSTALL_FAILED_INVALID_APK:
                return "Install failed: the package archive file is invalid";
            case PackageManager.INSTALL_FAILED_INVALID_URI:
                return "Install failed: the package archive file's URI is invalid";
            case PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE:
                return "Install failed: not enough storage space";
            case PackageManager.INSTALL_FAILED_DUPLICATE_PACKAGE:
                return "Install failed: a package of the same name is already installed";
            case PackageManager.INSTALL_FAILED_NO_SHARED_USER:
                return "Install failed: the requested shared user does not exist";
            case PackageManager.INSTALL_FAILED_UPDATE_INCOMPATIBLE:
                return "Install failed: the installed package has a different signature";
            case PackageManager.INSTALL_FAILED_SHARED_USER_INCOMPATIBLE:
                return "Install failed: the shared user has a different signature";
            case PackageManager.INSTALL_FAILED_MISSING_SHARED_LIBRARY:
                return "Install failed: a shared library it needs is missing";
            case PackageManager.INSTALL_FAILED_REPLACE_COULDNT_DELETE:
                return "Install failed: the existing package could not be deleted";
            case PackageManager.INSTALL_FAILED_DEXOPT:
                return "Install failed: dex optimization failed";
            case PackageManager.INSTALL_FAILED_OLDER_SDK:
                return "Install failed: it needs a newer SDK";
            case PackageManager.INSTALL_FAILED_CONFLICTING_PROVIDER:
                return "Install failed: a content provider of the same authority exists";
            case PackageManager.INSTALL_FAILED_NEWER_SDK:
                return "Install failed: it needs an older SDK";
            case PackageManager.INSTALL_FAILED_TEST_ONLY:
                return "Install failed: the package is test-only";
            case PackageManager.INSTALL_FAILED_CPU_ABI_INCOMPATIBLE:
                return "Install failed: its native code does not match the CPU ABI";
            case PackageManager.INSTALL_FAILED_MISSING_FEATURE:
                return "Install failed: a feature it uses is missing";
            case PackageManager.INSTALL_FAILED_CONTAINER_ERROR:
                return "Install failed: the secure container could not be accessed";
            case PackageManager.INSTALL_FAILED_INVALID_INSTALL_LOCATION:
                return "Install failed: it cannot be installed in the given location";
            case PackageManager.INSTALL_FAILED_MEDIA_UNAVAILABLE:
                return "Install failed: the install location is unavailable";
            case PackageManager.INSTALL_FAILED_VERIFICATION_TIMEOUT:
                return "Install failed: verification timed out";
            case PackageManager.INSTALL_FAILED_VERIFICATION_FAILURE:
                return "Install failed: verification failed";
            case PackageManager.INSTALL_FAILED_PACKAGE_CHANGED:
                return "Install failed: the package changed from what was expected";
            case PackageManager.INSTALL_FAILED_UID_CHANGED:
                return "Install failed: the package was given a different UID before";
            case PackageManager.INSTALL_FAILED_VERSION_DOWNGRADE:
                return "Install failed: its version is older than the installed one";
            case PackageManager.INSTALL_FAILED_PERMISSION_MODEL_DOWNGRADE:
                return "Install failed: it downgrades the permission model";
            case PackageManager.INSTALL_FAILED_SANDBOX_VERSION_DOWNGRADE:
                return "Install failed: it downgrades the sandbox version";
            case PackageManager.INSTALL_FAILED_MISSING_SPLIT:
                return "Install failed: a split it needs is missing";
            case PackageManager.INSTALL_FAILED_DEPRECATED_SDK_VERSION:
                return "Install failed: its target SDK is deprecated";
            // This is the first of the parse codes. Two more follow near the end of the list,
            // among the INSTALL_FAILED_ codes.
            case PackageManager.INSTALL_PARSE_FAILED_NOT_APK:
                return "Install failed: the file is not an APK";
            case PackageManager.INSTALL_PARSE_FAILED_BAD_MANIFEST:
                return "Install failed: the manifest could not be read";
            case PackageManager.INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION:
                return "Install failed: parsing threw an unexpected exception";
            case PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES:
                return "Install failed: the package is not signed";
            // INCONSISTENT_CERTIFICATES, CERTIFICATE_ENCODING and, lower down, BAD_SIGNATURE, like
            // UPDATE_INCOMPATIBLE above, all have texts about signing. Each is still a distinct
            // code with its own text.
            case PackageManager.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES:
                return "Install failed: its files are signed inconsistently";
            case PackageManager.INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING:
                return "Install failed: a certificate could not be read";
            case PackageManager.INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME:
                return "Install failed: the package name is bad or missing";
            case PackageManager.INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID:
                return "Install failed: the shared user id is bad";
            case PackageManager.INSTALL_PARSE_FAILED_MANIFEST_MALFORMED:
                return "Install failed: the manifest is malformed";
            case PackageManager.INSTALL_PARSE_FAILED_MANIFEST_EMPTY:
                return "Install failed: the manifest has no actionable tags";
            // The INSTALL_FAILED_ codes resume here after the parse block.
            case PackageManager.INSTALL_FAILED_INTERNAL_ERROR:
                return "Install failed: internal error of the system";
            case PackageManager.INSTALL_FAILED_USER_RESTRICTED:
                return "Install failed: the user may not install apps";
            case PackageManager.INSTALL_FAILED_DUPLICATE_PERMISSION:
                return "Install failed: it defines a permission another package defines";
            // NO_MATCHING_ABIS, CPU_ABI_INCOMPATIBLE and MULTI_ARCH_NOT_MATCH_ALL_NATIVE_ABIS are
            // three separate codes about native code. Each keeps its own text, so the returned
            // message shows which of them was reported.
            case PackageManager.INSTALL_FAILED_NO_MATCHING_ABIS:
                return "Install failed: its native code matches no ABI of the device";
            case PackageManager.INSTALL_FAILED_ABORTED:
                return "Install failed: the install was aborted";
            case PackageManager.INSTALL_FAILED_SESSION_INVALID:
                return "Install failed: the install session is invalid";
            case PackageManager.INSTALL_FAILED_BAD_DEX_METADATA:
                return "Install failed: its dex metadata is bad";
            case PackageManager.INSTALL_FAILED_BAD_SIGNATURE:
                return "Install failed: its signature is bad";
            case PackageManager.INSTALL_FAILED_OTHER_STAGED_SESSION_IN_PROGRESS:
                return "Install failed: another staged session is in progress";
            case PackageManager.INSTALL_FAILED_MULTIPACKAGE_INCONSISTENCY:
                return "Install failed: the packages of a multi-package install disagree";
            case PackageManager.INSTALL_FAILED_WRONG_INSTALLED_VERSION:
                return "Install failed: the installed version is not the expected one";
            case PackageManager.INSTALL_FAILED_PROCESS_NOT_DEFINED:
                return "Install failed: a process it names is not defined";
            // Two parse codes appear again here, placed among the INSTALL_FAILED_ ones.
            case PackageManager.INSTALL_PARSE_FAILED_RESOURCES_ARSC_COMPRESSED:
                return "Install failed: its resources.arsc is compressed";
            case PackageManager.INSTALL_PARSE_FAILED_SKIPPED:
                return "Install failed: parsing was skipped";
            case PackageManager.INSTALL_FAILED_DUPLICATE_PERMISSION_GROUP:
                return "Install failed: it defines a permission group another package defines";
            case PackageManager.INSTALL_FAILED_BAD_PERMISSION_GROUP:
                return "Install failed: a permission names a bad permission group";
            case PackageManager.INSTALL_FAILED_PRE_APPROVAL_NOT_AVAILABLE:
                return "Install failed: pre-approval is not available";
            case PackageManager.INSTALL_FAILED_SHARED_LIBRARY_BAD_CERTIFICATE_DIGEST:
                return "Install failed: a shared library has a bad certificate digest";
            // This is the last listed case. A new constant needs its own case above default, or
            // its code will only show as a number.
            case PackageManager.INSTALL_FAILED_MULTI_ARCH_NOT_MATCH_ALL_NATIVE_ABIS:
                return "Install failed: its native code does not cover all ABIs";
            // Any code not listed lands here, positive ones included. For example, 2 gives
            // "Install failed: code 2", and the -1000 that InstallApkListener uses for a throwing
            // listener gives "Install failed: code -1000".
            default:
                // Concatenating the int writes it in decimal with its sign, so the number can be
                // matched back to a PackageManager constant by hand.
                return "Install failed: code " + returnCode;
        }
    }
}
