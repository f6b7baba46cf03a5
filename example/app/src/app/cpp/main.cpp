#include <cstdio>

int quadruple(int value);

int main() {
  std::printf("quadruple(5) = %d\n", quadruple(5));
  return 0;
}
