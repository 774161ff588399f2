/* Stand-in SDK example: prints a greeting. */
#include <stdio.h>

int main(void)
{
    printf("Hello World!\n");
    return 0;
}
