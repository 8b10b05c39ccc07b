// 词典核心逻辑（w.bin 格式见 README）：加载、精确查询、批量查询、前缀检索
#include "dict.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAGIC "FBW1"

typedef struct { const char *word; const char *index; } Entry;

struct Dict {
    char *buf;       /* w.bin 内容，单词与索引就地切分 */
    Entry *entries;  /* 按单词字节序排序 */
    int count;
    char log[256];
};

static int cmpEntry(const void *a, const void *b) {
    return strcmp(((const Entry *) a)->word, ((const Entry *) b)->word);
}

Dict *dict_load(const char *path, char *err, int errLen) {
    FILE *f = fopen(path, "rb");
    if (!f) { snprintf(err, errLen, "cannot open %s", path); return NULL; }
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = (char *) malloc(len + 1);
    if (len < 4 || fread(buf, 1, len, f) != (size_t) len || memcmp(buf, MAGIC, 4) != 0) {
        fclose(f); free(buf);
        snprintf(err, errLen, "bad header in %s", path);
        return NULL;
    }
    fclose(f);
    buf[len] = '\0';

    int cap = 0;
    for (long i = 4; i < len; i++) if (buf[i] == '\n') cap++;
    Dict *d = (Dict *) calloc(1, sizeof(Dict));
    d->buf = buf;
    d->entries = (Entry *) malloc((cap + 1) * sizeof(Entry));
    /* 每行 "word\tindex"，跳过空行与格式不对的行 */
    for (char *line = buf + 4; line && *line; ) {
        char *next = strchr(line, '\n');
        if (next) *next++ = '\0';
        size_t n = strlen(line);
        if (n && line[n - 1] == '\r') line[n - 1] = '\0';
        char *tab = strchr(line, '\t');
        if (tab && tab != line && tab[1]) {
            *tab = '\0';
            d->entries[d->count].word = line;
            d->entries[d->count].index = tab + 1;
            d->count++;
        }
        line = next;
    }
    qsort(d->entries, d->count, sizeof(Entry), cmpEntry);
    snprintf(d->log, sizeof d->log, "loaded %d words from %s", d->count, path);
    return d;
}

const char *dict_log(const Dict *d) { return d->log; }

int dict_size(const Dict *d) { return d->count; }

/* 第一个 word >= key 的位置 */
static int lowerBound(const Dict *d, const char *key) {
    int lo = 0, hi = d->count;
    while (lo < hi) {
        int mid = (lo + hi) / 2;
        if (strcmp(d->entries[mid].word, key) < 0) lo = mid + 1; else hi = mid;
    }
    return lo;
}

static const char *find(const Dict *d, const char *word) {
    int i = lowerBound(d, word);
    return i < d->count && strcmp(d->entries[i].word, word) == 0 ? d->entries[i].index : "_";
}

char *dict_index(const Dict *d, const char *word) {
    return strdup(find(d, word));
}

char *dict_index_batch(const Dict *d, const char *texts) {
    size_t cap = strlen(texts) + 16, len = 0;
    char *out = (char *) malloc(cap), *copy = strdup(texts), *save = NULL;
    out[0] = '\0';
    for (char *w = strtok_r(copy, " ", &save); w; w = strtok_r(NULL, " ", &save)) {
        const char *idx = find(d, w);
        size_t n = strlen(idx);
        if (len + n + 2 > cap) { cap = (len + n + 2) * 2; out = (char *) realloc(out, cap); }
        if (len) out[len++] = ' ';
        memcpy(out + len, idx, n + 1);
        len += n;
    }
    free(copy);
    return out;
}

char *dict_prefix(const Dict *d, const char *prefix, int limit) {
    size_t plen = strlen(prefix), cap = 64, len = 0;
    char *out = (char *) malloc(cap);
    out[0] = '\0';
    for (int i = lowerBound(d, prefix), k = 0; i < d->count && k < limit; i++, k++) {
        const char *w = d->entries[i].word;
        if (strncmp(w, prefix, plen) != 0) break;
        size_t n = strlen(w);
        if (len + n + 2 > cap) { cap = (len + n + 2) * 2; out = (char *) realloc(out, cap); }
        if (len) out[len++] = ' ';
        memcpy(out + len, w, n + 1);
        len += n;
    }
    return out;
}

void dict_free(Dict *d) {
    if (!d) return;
    free(d->entries);
    free(d->buf);
    free(d);
}
