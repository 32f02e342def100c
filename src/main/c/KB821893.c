/*
 * KB821893 ネイティブライブラリ
 * タイマー分解能を n ms に保ち、JVM による分解能の切り替えで時計が進むのを避ける。
 */
#include <windows.h>
#include <mmsystem.h>
#include "jp_zallatro_avoidbugs_timer_kb821893_KB821893.h"

JNIEXPORT void JNICALL Java_jp_zallatro_avoidbugs_timer_kb821893_KB821893_beginTimer
  (JNIEnv *env, jclass cls, jint period)
{
    timeBeginPeriod((UINT)period);
}

JNIEXPORT void JNICALL Java_jp_zallatro_avoidbugs_timer_kb821893_KB821893_endTimer
  (JNIEnv *env, jclass cls, jint period)
{
    timeEndPeriod((UINT)period);
}
