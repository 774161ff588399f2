/* Stand-in SDK example. */
int main(void) { return 0; }
