/* 词典核心：w.bin 的加载、精确查询、批量查询与前缀检索（格式见 README） */
#ifndef DICTLIB_DICT_H
#define DICTLIB_DICT_H

typedef struct Dict Dict;

/* 加载 w.bin；失败返回 NULL，原因写入 err */
Dict *dict_load(const char *path, char *err, int errLen);
const char *dict_log(const Dict *d);
int dict_size(const Dict *d);
/* 以下返回 malloc 的字符串，由调用者 free */
char *dict_index(const Dict *d, const char *word);          /* 索引，或 "_" */
char *dict_index_batch(const Dict *d, const char *texts);   /* 空格分隔，未找到为 "_" */
char *dict_prefix(const Dict *d, const char *prefix, int limit); /* 空格分隔的单词 */
void dict_free(Dict *d);

#endif
