/*
 * Stand-in for the Windows host on Linux, not the Windows SDK header:
 * only the Windows types that the project's C code uses.
 */
#ifndef STUB_WINDOWS_H
#define STUB_WINDOWS_H

typedef unsigned short WORD;
typedef unsigned int UINT;

#endif
