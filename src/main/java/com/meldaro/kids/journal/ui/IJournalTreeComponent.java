package com.meldaro.kids.journal.ui;

import com.meldaro.kids.journal.entity.IJournalComponent;
import com.meldaro.kids.journal.entity.IPositionable;
import com.meldaro.kids.journal.entity.ITreeCollection;

/**
 * Интерфейс для элементов которые содержат в себе дерево вида д-р папок/журналов в списке
 */
public interface IJournalTreeComponent extends IJournalComponent, ITreeCollection, IPositionable
{
}
