// libdictlib 的词典逻辑测试（在包名校验之后的部分），由 build/android.sh 编译运行
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "../../../main/cpp/dictlib/dict.h"

static int failures = 0;

static void expect(const char *what, char *got, const char *want) {
    if (strcmp(got, want) != 0) { fprintf(stderr, "FAIL %s: got '%s', want '%s'\n", what, got, want); failures++; }
    free(got);
}

int main() {
    const char *path = "target/dict_test_w.bin";
    FILE *f = fopen(path, "wb");
    fputs("FBW1bear\t7\r\nhello\t12\n\nbadline\nhelp\t3\nhe\t1\nhelicopter\t30\n", f);
    fclose(f);
    char err[256];
    Dict *d = dict_load(path, err, sizeof err);
    if (!d) { fprintf(stderr, "FAIL load: %s\n", err); return 1; }
    if (dict_size(d) != 5) { fprintf(stderr, "FAIL size %d\n", dict_size(d)); failures++; }
    expect("index", dict_index(d, "hello"), "12");
    expect("index crlf", dict_index(d, "bear"), "7");
    expect("index miss", dict_index(d, "hel"), "_");
    expect("batch", dict_index_batch(d, "hello nope bear"), "12 _ 7");
    expect("prefix", dict_prefix(d, "hel", 20), "helicopter hello help");
    expect("prefix limit", dict_prefix(d, "he", 2), "he helicopter");
    expect("prefix none", dict_prefix(d, "x", 20), "");
    dict_free(d);

    f = fopen(path, "wb");
    fputs("hello\t12\n", f);
    fclose(f);
    if (dict_load(path, err, sizeof err) || !strstr(err, "bad header")) { fprintf(stderr, "FAIL header check\n"); failures++; }
    if (dict_load("target/no_such_w.bin", err, sizeof err)) { fprintf(stderr, "FAIL missing file\n"); failures++; }
    remove(path);
    if (!failures) printf("dict_test: OK\n");
    return failures ? 1 : 0;
}
