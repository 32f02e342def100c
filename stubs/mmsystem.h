/*
 * Stand-in for the Windows host on Linux, not the Windows SDK header: winmm's timer resolution
 * calls. Linux has no such setting, so they only answer as winmm does for the period asked.
 */
#ifndef STUB_MMSYSTEM_H
#define STUB_MMSYSTEM_H

#include "windows.h"

typedef UINT MMRESULT;
#define TIMERR_NOERROR 0
#define TIMERR_NOCANDO 97

static inline MMRESULT timeBeginPeriod(UINT period)
{
    return period >= 1 ? TIMERR_NOERROR : TIMERR_NOCANDO;
}

static inline MMRESULT timeEndPeriod(UINT period)
{
    return period >= 1 ? TIMERR_NOERROR : TIMERR_NOCANDO;
}

#endif
